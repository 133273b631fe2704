/*
 * Exercises ObjectUtils: copying @TargetField fields onto a target through its setters, and
 * merging several source lists by @EqualField values. It also covers flattening objects into a map
 * and the superclass check. The nested classes exist only to feed those calls and are read through
 * their private fields.
 */
package cn.bradavik.comm.tools;

import cn.bradavik.comm.annotation.EqualField;
import cn.bradavik.comm.annotation.TargetField;
import cn.bradavik.comm.annotation.ToMapIgnore;
import org.junit.jupiter.api.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ObjectUtilsTest {

    public static class Source {
        /**
         * A bare annotation copies to the same-named target field.
         */
        @TargetField
        private String name;
        /**
         * The annotation value redirects the copy to the target's label field.
         */
        @TargetField("label")
        private String title;
        /**
         * The date is turned into a string with this pattern, so 2024-03-05 becomes "2024/03/05".
         */
        @TargetField(trans2string = true, datePattern = "yyyy/MM/dd")
        private Date born;
        /**
         * With otherTrans 100, 123456 is expected to become "1,234.56": divided by 100 and
         * grouped.
         */
        @TargetField(isOther = true, otherTrans = 100)
        private Long fen;
        /**
         * Left null in every Source, to show a null value does not overwrite the target's default.
         */
        @TargetField
        private String note;

        Source(String name, String title, Date born, Long fen) {
            this.name = name;
            this.title = title;
            this.born = born;
            this.fen = fen;
        }

        public String getName() { return name; }
        public String getTitle() { return title; }
        public Date getBorn() { return born; }
        public Long getFen() { return fen; }
        public String getNote() { return note; }
    }

    /**
     * Only setters matter for copying; getName is used by the merge test to tell results apart.
     */
    public static class Target {
        private String name;
        private String label;
        private String born;
        private String fen;
        private String note = "kept";
        private String city;
        private Long id;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public void setLabel(String label) { this.label = label; }
        public void setBorn(String born) { this.born = born; }
        public void setFen(String fen) { this.fen = fen; }
        public void setNote(String note) { this.note = note; }
        public void setCity(String city) { this.city = city; }
        public void setId(Long id) { this.id = id; }
    }

    /**
     * The id is both the merge key and a copied value.
     */
    public static class Main {
        @EqualField
        @TargetField
        private Long id;
        @TargetField
        private String name;

        Main(Long id, String name) {
            this.id = id;
            this.name = name;
        }

        public Long getId() { return id; }
        public String getName() { return name; }
    }

    public static class Detail {
        /**
         * Matches Main.id although the field names differ, so matching goes by annotation, not by
         * name.
         */
        @EqualField
        private Long mainId;
        @TargetField
        private String city;

        Detail(Long mainId, String city) {
            this.mainId = mainId;
            this.city = city;
        }

        public Long getMainId() { return mainId; }
        public String getCity() { return city; }
    }

    public static class Base {
        private String inherited = "base";
    }

    /**
     * Covers each map rule: the inherited field is kept, while the static, ignored and null fields
     * are skipped.
     */
    public static class Child extends Base {
        static String shared = "static";
        @ToMapIgnore
        private String secret = "hidden";
        private String value = "first";
        private String empty;
    }

    public static class Other {
        private String value = "second";
    }

    @Test
    void newInstanceCopiesAnnotatedFields() throws Exception {
        Date born = new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05");
        Target target = ObjectUtils.newInstance(new Source("n1", "t1", born, 123456L), Target.class);
        assertEquals("n1", target.name);
        assertEquals("t1", target.label);
        assertEquals("2024/03/05", target.born);
        assertEquals("1,234.56", target.fen);
        assertEquals("kept", target.note);
    }

    @Test
    void newInstancesKeepsOrder() {
        List<Source> sources = Arrays.asList(new Source("a", null, null, null),
                new Source("b", null, null, null), new Source("c", null, null, null));
        List<Target> targets = ObjectUtils.newInstances(sources, Target.class);
        assertEquals(3, targets.size());
        for (int i = 0; i < sources.size(); i++) {
            assertEquals(sources.get(i).name, targets.get(i).name);
        }
    }

    @Test
    void newInstancesMergesByEqualField() {
        // The details are in reverse order, so matching must go by key, not position. The main
        // with a null id matches nothing and gets no city.
        List<Main> mains = Arrays.asList(new Main(1L, "one"), new Main(2L, "two"), new Main(null, "none"));
        List<Object> details = Arrays.asList(new Detail(2L, "Shanghai"), new Detail(1L, "Beijing"));
        List<Target> merged = ObjectUtils.newInstances(Target.class, mains, details);
        assertEquals(3, merged.size());
        for (Target target : merged) {
            switch (target.getName()) {
                case "one":
                    assertEquals(1L, target.id);
                    assertEquals("Beijing", target.city);
                    break;
                case "two":
                    assertEquals(2L, target.id);
                    assertEquals("Shanghai", target.city);
                    break;
                default:
                    assertNull(target.id);
                    assertNull(target.city);
            }
        }
        // Of several matching objects, the last one in the list gives the shared field.
        List<Object> moves = new ArrayList<>();
        // 100 details share key 1, so the last, city99, should win.
        for (int i = 0; i < 100; i++) {
            moves.add(new Detail(1L, "city" + i));
        }
        // Repeated 20 times to show the winner stays the same from run to run.
        for (int i = 0; i < 20; i++) {
            assertEquals("city99", ObjectUtils.newInstances(Target.class, mains.subList(0, 1), moves).get(0).city);
        }
    }

    @Test
    void object2MapSkipsStaticIgnoredAndNullFields() {
        // Other's value replaces Child's "first", so a later argument overrides an earlier one
        // with the same key.
        Map<String, Object> map = ObjectUtils.object2Map(new Child(), new Other());
        assertEquals(Map.of("inherited", "base", "value", "second"), map);
    }

    @Test
    void instansOfFollowsSuperclasses() {
        // Child reaches Base through its superclass, while the unrelated Other does not.
        assertTrue(ObjectUtils.instansOf(Child.class, Base.class));
        assertFalse(ObjectUtils.instansOf(Other.class, Base.class));
    }
}

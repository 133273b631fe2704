/*
 * Checks that BaseObject's toString renders the getter values as JSON with keys in alphabetical
 * order.
 */
package cn.bradavik.comm.entity;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BaseObjectTest {

    /**
     * Only getters exist, so the expected JSON comes from them, not from fields.
     */
    public static class User extends BaseObject {
        public String getName() { return "n1"; }
        public int getAge() { return 3; }
    }

    @Test
    void toStringPrintsJson() {
        assertEquals("{\"age\":3,\"name\":\"n1\"}", new User().toString());
    }
}

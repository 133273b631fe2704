/*
 * Wires ShiroRealm into a DefaultSecurityManager with an in-memory account service and a lambda
 * permission service. It then logs in two users and checks principals, permissions and the
 * recorded successful logins.
 */
package cn.bradavik.comm.shiro;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.Subject;
import org.junit.jupiter.api.Test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShiroRealmTest {

    /**
     * The account's id is its name; its password and permissions are read directly by the stub
     * services.
     */
    static class User implements Account<User> {
        final String name;
        final String password;
        final List<String> permissions;

        User(String name, String password, List<String> permissions) {
            this.name = name;
            this.password = password;
            this.permissions = permissions;
        }

        @Override
        public Serializable getSerializableId() {
            return name;
        }
    }

    private final Map<String, User> users = Map.of(
            "alice", new User("alice", "pw1", List.of("user:read")),
            "bob", new User("bob", "pw2", List.of("order:write")));

    /**
     * Records each login-success callback in order, so the test can tell which logins reached that
     * step.
     */
    private final List<User> loggedIn = new ArrayList<>();

    private final AccountService<User> accountService = new AccountService<>() {
        @Override
        public User findAccountByUsernameAndPassword(String username, String password) {
            User user = users.get(username);
            // Returns null for an unknown name or a wrong password, which the realm turns into
            // UnknownAccountException.
            return user != null && user.password.equals(password) ? user : null;
        }

        @Override
        public void updateAccountByLoginSuccess(User account) {
            loggedIn.add(account);
        }
    };

    /**
     * The permission service is a lambda returning the user's own list, so each user holds exactly
     * the permissions listed in the map.
     */
    private final DefaultSecurityManager securityManager =
            new DefaultSecurityManager(new ShiroRealm<>(accountService, account -> account.permissions));

    private Subject login(String username, String password) {
        // Built straight from the security manager rather than bound to a thread, so several
        // subjects can be held at once.
        Subject subject = new Subject.Builder(securityManager).buildSubject();
        subject.login(new UsernamePasswordToken(username, password));
        return subject;
    }

    @Test
    void loginChecksPasswordAndPermissions() {
        Subject alice = login("alice", "pw1");
        // The principal is the same map entry the service returned, and exactly one login update
        // has run.
        assertEquals(List.of(users.get("alice")), loggedIn);
        assertEquals(users.get("alice"), alice.getPrincipal());
        assertTrue(alice.isPermitted("user:read"));
        assertFalse(alice.isPermitted("order:write"));

        Subject bob = login("bob", "pw2");
        assertTrue(bob.isPermitted("order:write"));
        assertFalse(bob.isPermitted("user:read"));

        // UnknownAccountException is a subclass of AuthenticationException, so the rejected login
        // satisfies this check.
        assertThrows(AuthenticationException.class, () -> login("alice", "wrong"));
        // The failed attempt added nothing, so the list still holds the two successful logins in
        // order.
        assertEquals(List.of(users.get("alice"), users.get("bob")), loggedIn);
    }
}

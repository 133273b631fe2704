/*
 * Authenticates Shiro logins through an AccountService and grants permissions through a
 * PermissionService. A successful lookup makes the account object itself the principal. That is
 * why authorization can later cast the primary principal back to the entity type and pass it to
 * the permission service.
 */
package cn.bradavik.comm.shiro;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * 通过AccountService登录、通过PermissionService授权的Shiro Realm
 */
public class ShiroRealm<Entity extends Account> extends AuthorizingRealm {

    private final AccountService<Entity> accountService;

    private final PermissionService<Entity> permissionService;

    /**
     * Both services are supplied once here and kept in final fields for the realm's lifetime.
     */
    public ShiroRealm(AccountService<Entity> accountService, PermissionService<Entity> permissionService) {
        this.accountService = accountService;
        this.permissionService = permissionService;
    }

    /**
     * 按用户名和密码查找用户, 找到后执行登录成功的操作, 以该用户为身份、以令牌中的密码为凭证返回
     */
    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        // Shiro's AuthorizingRealm accepts UsernamePasswordToken by default, so tokens routed here
        // fit this cast.
        UsernamePasswordToken usernamePasswordToken = (UsernamePasswordToken) token;
        Entity account = accountService.findAccountByUsernameAndPassword(usernamePasswordToken.getUsername(),
                new String(usernamePasswordToken.getPassword()));
        // A null result covers both an unknown name and a wrong password, so both give the same
        // message and no login update.
        if (account == null) {
            throw new UnknownAccountException("用户名或密码错误");
        }
        accountService.updateAccountByLoginSuccess(account);
        // The credentials are the token's own password, so Shiro's default matcher compares it
        // with itself and the real password check rests on the lookup above.
        return new SimpleAuthenticationInfo(account, usernamePasswordToken.getPassword(), getName());
    }

    /**
     * 主身份即用户对象, 其权限由PermissionService查询
     */
    @Override
    @SuppressWarnings("unchecked")
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        SimpleAuthorizationInfo authorizationInfo = new SimpleAuthorizationInfo();
        // The primary principal is the account stored at authentication time, which makes the
        // unchecked cast hold.
        authorizationInfo.addStringPermissions(permissionService.findPermissions((Entity) principals.getPrimaryPrincipal()));
        return authorizationInfo;
    }
}

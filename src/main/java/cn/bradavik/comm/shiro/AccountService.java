package cn.bradavik.comm.shiro;

/**
 * Only the lookup must be implemented; the post-login hook does nothing by default.
 */
public interface AccountService<Entity extends Account> {
    /**
     * 通过用户名和密码获取到用户对象
     * @param username
     * @param password
     * @return
     */
    Entity findAccountByUsernameAndPassword(String username, String password);

    /**
     * 登陆成功后新增一些操作 比如 最后登录时间、登陆次数等信息完善
     * @param account
     */
    default void updateAccountByLoginSuccess(Entity account){}
}

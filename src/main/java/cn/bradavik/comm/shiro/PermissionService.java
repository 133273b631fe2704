package cn.bradavik.comm.shiro;

import java.util.List;

/**
 * 权限数据获取逻辑
 */

public interface PermissionService<Entity extends Account> {

    /**
     * 根据用户对象查询用户的权限数据
     */
    List<String> findPermissions(Entity account);
}

/*
 * Account contract: a serializable entity that exposes its identifier as a Serializable.
 */
package cn.bradavik.comm.shiro;

import java.io.Serializable;

public interface Account<Entity extends Account> extends Serializable {

    Serializable getSerializableId();

}

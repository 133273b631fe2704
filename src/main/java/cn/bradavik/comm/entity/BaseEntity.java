package cn.bradavik.comm.entity;

/**
 * 所有实体的标记接口
 */
public interface BaseEntity {
}

/*
 * Base class whose toString renders the object as JSON through fastjson.
 */
package cn.bradavik.comm.entity;

import com.alibaba.fastjson.JSON;

/**
 *  对象 基类
 */
public class BaseObject {

    @Override
    public String toString(){
        // 转为json字符串
        return JSON.toJSONString(this);
    }

}

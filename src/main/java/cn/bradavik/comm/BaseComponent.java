/*
 * Abstract base that gives each subclass an SLF4J logger named after its runtime class.
 */
package cn.bradavik.comm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基本公共类
 */
public abstract class BaseComponent {

    protected Logger logger = LoggerFactory.getLogger(getClass());
}

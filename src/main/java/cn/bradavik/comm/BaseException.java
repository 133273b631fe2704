/*
 * Unchecked exception that carries an error code and its own message field, msg, alongside
 * RuntimeException's message. The constructors mirror RuntimeException's.
 */
package cn.bradavik.comm;

/**
 * 异常基类
 */
public class BaseException extends RuntimeException {

    /**
     * 指定Class的序列化版本的uid
     */
    public static final long serialVersionUID = -7034897190745766928L;


    /**
     * 码
     */
    protected String code;


    /**
     * 返回 异常码
     *
     * @return 异常码
     */
    public String getCode() {
        return this.code;
    }

    /**
     * 带出错码的构造器
     *
     * @param msg  异常信息
     * @param code 异常码
     */
    public BaseException(String msg, String code) {
        // Only this constructor sets code. The message is stored in msg but not passed to super,
        // so getMessage() returns null here while getMsg() returns it.
        this.msg = msg;
        this.code = code;
    }

    /**
     * Leaves both msg and code null.
     */
    public BaseException() {
        super();
    }

    public BaseException(String msg) {
        super(msg);
        this.msg = msg;
    }

    public BaseException(Throwable t) {
        super(t);
        // super(t) takes its message from the cause, while msg gets a fixed notice meant for
        // users.
        this.msg = "系统错误,请联系管理员";
    }

    public BaseException(String msg, Throwable t) {
        super(msg, t);
        this.msg = msg;
    }

    public BaseException(String msg, Throwable t, boolean enableSuppression, boolean writableStackTrac) {
        super(msg, t, enableSuppression, writableStackTrac);
        this.msg = msg;
    }

    /**
     * 信息
     */
    protected String msg;

    public String getMsg() {
        return msg;
    }

    /**
     * Changes only msg; getMessage() keeps whatever the constructor gave super.
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

}

package com.pelverel.nvideo;

/**
 * 子类为了向父类提供定制化处理，实现此接口
 *
 */
public interface ListenerForUi {
	/**
	 * 子类处理关闭处理时，父类询问认可与否
	 */
	boolean isAlive();
	/**
	 * 子类处理前台Activity判断，父类询问认可与否
	 */
	boolean isForeground();
	/**
	 * 子类处理关闭时，必须立即处理
	 */
	void releaseDirectly();
	
}

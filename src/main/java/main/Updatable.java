package main;

/**
 * 随时间更新的控件。typeId 不小于64的控件都实现本接口，SceneList.update 每帧调用。
 */
interface Updatable {

	/**
	 * @param deltaTime 距上次更新的毫秒数
	 */
	void update(int deltaTime);
}

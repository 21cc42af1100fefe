package main;

public final class Player extends Combatant
{
	public Player( byte id, boolean loop, short x,short y, short width,short height,short drawOffsetX, short drawOffsetY, short curLevel ) 
	{
		super(id, true, x, y, (short) 0, width, height, drawOffsetY);
		setRange(( short )100, ( short )20, ( short )480, ( short )480 );
		setAttributes(40, 10, 50, 0);
		
		//人物动画数据表
		animTable = new byte[][] { {0, 1}, {1, 1}, {2, 0}, {2, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {6, 0}, null, {7, 0}, null, null };
		
		//获取人物上次停留的地图坐标
		short[] pos = BoardView.POSITION_OFFSETS[1][0];
		mapX = pos[0];
		mapY = pos[1];
		
		//初始化人物等级
		setLevel( (byte) curLevel );
				
		//兵器或法宝显示动画
		weaponFrames = new Frame[1];
		// Only weapon types 5 to 8 get a frame, resources 10 to 13. Any other type leaves
		// weaponFrames[0] null.
		switch (getKind()) {
			case 5:
				weaponFrames[0] = Frame.create(10); //创建显示的兵器或法宝Frame
				break;
			case 6:
				weaponFrames[0] = Frame.create(11); //创建显示的兵器或法宝Frame
				break;
			case 7:
				weaponFrames[0] = Frame.create(12); //创建显示的兵器或法宝Frame
				break;
			case 8:
				weaponFrames[0] = Frame.create(13); //创建显示的兵器或法宝Frame
				break;
			default:
				break;
		}
		
		//人物防御指示帧效果
		defenseFrames = new Frame[1];
		setAnimation(0, 0);
		
	}//End Method
	
	public final void setLevel( byte curLevel ) {
		
		//调用父类设置等级
		super.setLevel(curLevel);

		// Stats follow three linear bands: levels 1–15, 16–35 and 36–99. For any other level, HP,
		// attack and reward exp keep their previous values, while the fixed stats below are
		// still reset.
		if (curLevel > 0 && curLevel <= 15) {
			// Level 15 gives 15*310+316 = 4966 HP, and level 16 in the next band gives 7178.
			// Attack at level 15 is 1280/6 = 213.
			setMaxHp((short)(curLevel * 310 + 316));
			setHp((short)(curLevel * 310 + 316));
			setAttack((short)((curLevel * 80 + 80) / 6));
			setRewardExp(curLevel * 100);
		}
		else if (curLevel > 15 && curLevel <= 35) {
			setMaxHp((short)(curLevel * 610 - 2582));
			setHp((short)(curLevel * 610 - 2582));
			setAttack((short)(curLevel * 30 - 210));
			setRewardExp(curLevel * 165 - 825);
		}
		else if (curLevel > 35 && curLevel <= 99) {
			setMaxHp((short) Math.min(curLevel * 910 - 10781, Short.MAX_VALUE));
			setHp((short) Math.min(curLevel * 910 - 10781, Short.MAX_VALUE));
			setAttack((short)((curLevel * 1500 - 24500) / 45 + curLevel * 15 - 245));
			setRewardExp(curLevel * 240 - 3000);
		}
		setMaxMp((short) 50);
		setMp((short) 50);
		setDefense((short) 50);
		setDodge((short) 50);
		setSpirit((short) (curLevel * 10));
		setSpeed((short) 50);
	}
	
	
	/**************************************************************************************************
	  introPlaying标志为真时，跳过父类逻辑
	**************************************************************************************************/
	public final void tickIfNotPaused( int dt ) {
		// While the intro plays, the player is not ticked at all.
		if( !NezhaGame.getInstance().introPlaying ) {
			super.tickIfNotPaused( dt );
		}
	}

}//End Class

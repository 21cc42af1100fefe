package main;

import javax.microedition.lcdui.Graphics;

import lib.engine.core.game.actor.Actor;
import lib.engine.core.game.event.Event;

/**************************************************************
 * 地雷类，继承Actor，实现地雷的更新和触发
 **************************************************************/
public final class Mine extends Actor
{
	// 种类
	private byte	kind;
	// 值：出口通向的关卡（章×10+关），或按键码
	private short	value;
	// 是否可触发
	private boolean active;
	public final void setKind		( byte kind ) 		{ this.kind		= kind;		}
	public final void setValue		( short value ) 	{ this.value	= value;	}
	public final void setActive		( boolean active ){ this.active	= active;	}

	public Mine ( byte id, boolean loop, short x, short y, short width, short height, short drawOffsetX, short drawOffsetY )
	{
		super( id, true, x, y, (short) 0, width, height, drawOffsetY );
		// A new mine is solid, hidden and armed.
		solid = true;
		setVisible(false);
		active = true;
	}
	
    public final short getValue() 		{ return value; }
    public final byte  getKind()		{ return kind;	 }

	public final boolean fire( int dir )
	{
		// Only kind 1 also runs the Actor firing.
		if ( this.kind == 1 ){
			super.fire( dir );			
		}

		// The mine triggers at most once: it disarms itself before calling useItem, so later
		// calls return false until setActive(true). It reacts only while the player's state is 0
		// or 1.
		if (active && Event.isColliding(this, NezhaGame.getInstance().getPlayer())
					&& (NezhaGame.getInstance().getPlayer().getStatus() == 0 || NezhaGame.getInstance().getPlayer().getStatus() == 1))
		{
			setActive(false);
			NezhaGame.getInstance().useItem(new Event(2, null, this));
			return true;
		}
		return false;
	}
	
	public final void paint(Graphics g, int sx, int sy)
	{
		super.paint(g, sx, sy);
	}
	
}

package main;

import javax.microedition.lcdui.Graphics;

import engine.core.scene.sprite.actor.Actor;
import engine.core.scene.sprite.event.Action;

/**************************************************************
 * 地雷类，继承Actor，实现地雷的更新和触发
 **************************************************************/
public final class Mine extends Actor
{
	// 种类
	private byte	kind;
	// 伤害值
	private short	damage;
	// 是否可触发
	private boolean active;
	public final void setKind		( byte kind ) 		{ this.kind		= kind;		}
	public final void setDamage		( short damage ) 	{ this.damage	= damage;	}
	public final void setActive		( boolean active ){ this.active	= active;	}

	public Mine ( byte id, boolean loop, short x, short y, short width, short height, short drawOffsetX, short drawOffsetY )
	{
		super( id, true, x, y, width, height, drawOffsetX, drawOffsetY );
		// A new mine is solid, hidden and armed.
		solid = true;
		setVisible(false);
		active = true;
	}
	
    public final short getDamage() 		{ return damage; }
    public final byte  getKind()		{ return kind;	 }

	public final boolean fire( int dir )
	{
		// Only kind 1 also runs the Actor firing.
		if ( this.kind == 1 ){
			super.fire( dir );			
		}

		// The mine triggers at most once: it disarms itself before posting action 2, so later
		// calls return false until setActive(true). It reacts only while the player's state is 0
		// or 1.
		if (active && Action.isColliding(this, NezhaGame.getInstance().getPlayer())
					&& (NezhaGame.getInstance().getPlayer().getState() == 0 || NezhaGame.getInstance().getPlayer().getState() == 1))
		{
			setActive(false);
			NezhaGame.getInstance().postAction(new Action((short) 2, null, this));
			return true;
		}
		return false;
	}
	
	public final void render(Graphics g, int sx, int sy)
	{
		super.render(g, sx, sy);
	}
	
}

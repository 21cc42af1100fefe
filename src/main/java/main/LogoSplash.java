package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏开场动画图片渲染类，继承Widget，实现更新Updatable接口
final class LogoSplash extends Widget implements Updatable {

    // 图片数组，成员变量，本类独有
    private Image[] img;
    // 帧计数，控制图片轮换
    private byte cnt = 0;
    // 动画步骤，控制逐步渲染
    private int step;
    
    /********************************************
     * @param x      : 坐标x（未使用，固定为0）
	 * @param y	     : 坐标y（未使用，固定为0）
	 * @param width  : 长
	 * @param height : 宽
	 ********************************************/
    public LogoSplash(final int x, final int y, final int width, final int height)
    {
        super(0, 0, width, height);
        // typeId 78 is at least 64, so SceneList.update calls update on this widget every update.
        super.typeId = 78;
        step = 0;
    }

    /**
     * Lazily creates the nine-slot cache and loads image id from the logo resources on first use,
     * so id must be 0 to 8. A failed load is logged and leaves the slot null, so the next call
     * tries again.
     */
    private Image getImage(final int id) {
        if (img == null) {
            img = new Image[9];
        }
        if (img[id] == null) {
        	try {
				img[id] = Image.createImage(new StringBuffer().append("/logo/Logo_").append(id).append(".png").toString());
			} catch (Exception e) {
			System.out.println(new StringBuffer().append("logo加载图片出错：   ").append(id).toString());
			e.printStackTrace();
			}
        }
        return img[id];
    }

    /**************************************************************
	 * 绘图方法，同Widget.paint
	 **************************************************************/
	public final void paint(final Graphics graphics)
	{
		// Image 2 is drawn on every frame, centred 5 pixels above the screen centre, beneath all
		// other pieces.
		graphics.drawImage( getImage(2), GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1)  - 5, Graphics.HCENTER | Graphics.VCENTER);
		
		if(step <= 3) {
			graphics.drawImage( getImage(3), (GameScreen.screenWidth >> 1) - 53, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage( getImage(4), (GameScreen.screenWidth >> 1) - 1, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage( getImage(5), (GameScreen.screenWidth >> 1) + 51, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
		}
		else if(step <= 7) {
			graphics.drawImage( getImage(3), (GameScreen.screenWidth >> 1) - 53, (GameScreen.screenHeight >> 1) + 10, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage( getImage(4), (GameScreen.screenWidth >> 1) - 1, (GameScreen.screenHeight >> 1) + 10, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage( getImage(5), (GameScreen.screenWidth >> 1) + 51, (GameScreen.screenHeight >> 1) + 10, Graphics.HCENTER | Graphics.VCENTER);
		}
		else if(step == 8) {
			// Step 8 is held until cnt passes 18 (see update), while images 6, 7 and 8 cycle
			// through the slots.
			paintLeftFrame(graphics);
			// cnt % 3 picks which of images 6, 7 and 8 fills the middle slot. The side slots use
			// shifted orders, so the three slots always show three different images: cnt 0 gives
			// 7, 6, 8 from left to right, and cnt 1 gives 8, 7, 6.
			switch (cnt % 3) {
			case 0:
				graphics.drawImage( getImage(6), (GameScreen.screenWidth >> 1) - 1, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 1:
				graphics.drawImage( getImage(7), (GameScreen.screenWidth >> 1) - 1, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 2:
				graphics.drawImage( getImage(8), (GameScreen.screenWidth >> 1) - 1, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
				break;
			}
			paintRightFrame(graphics);
	

		}
		else if(step < 12) {
			// Steps 9 to 17 keep both side slots cycling while image 3 rises in the middle slot
			// from +10 through +5 to 0, three steps per position; it reaches -5 at step 18.
			paintLeftFrame(graphics);
			paintRightFrame(graphics);
			graphics.drawImage( getImage(3), (GameScreen.screenWidth >> 1) - 1, (GameScreen.screenHeight >> 1) + 10, Graphics.HCENTER | Graphics.VCENTER);
		}
		else if(step < 15) {
			paintLeftFrame(graphics);
			paintRightFrame(graphics);
			graphics.drawImage( getImage(3), (GameScreen.screenWidth >> 1) - 1, (GameScreen.screenHeight >> 1) + 5, Graphics.HCENTER | Graphics.VCENTER);
		}
		else if(step < 18) {
			paintLeftFrame(graphics);
			paintRightFrame(graphics);
			graphics.drawImage( getImage(3), (GameScreen.screenWidth >> 1) - 1, GameScreen.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		else if(step < 21) {
			// From step 18 the left slot stops cycling. Image 1 climbs there from +10 at step 18
			// to -5 at step 27, while image 3 stays in the middle.
			paintRightFrame(graphics);
			graphics.drawImage( getImage(3), (GameScreen.screenWidth >> 1) - 1, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage( getImage(1), (GameScreen.screenWidth >> 1) - 53, (GameScreen.screenHeight >> 1) + 10, Graphics.HCENTER | Graphics.VCENTER);
		}
		else  if(step < 24) {
			paintRightFrame(graphics);
			graphics.drawImage( getImage(3), (GameScreen.screenWidth >> 1) - 1, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage( getImage(1), (GameScreen.screenWidth >> 1) - 53, (GameScreen.screenHeight >> 1) + 5, Graphics.HCENTER | Graphics.VCENTER);
		}
		else if(step < 27) {
			paintRightFrame(graphics);
			graphics.drawImage( getImage(3), (GameScreen.screenWidth >> 1) - 1, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage( getImage(1), (GameScreen.screenWidth >> 1) - 53, GameScreen.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		else if(step < 30) {
			paintRightFrame(graphics);
			graphics.drawImage( getImage(3), (GameScreen.screenWidth >> 1) - 1, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage( getImage(1), (GameScreen.screenWidth >> 1) - 53, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
		}
		else if(step < 33) {
			// From step 30 nothing reads cnt. Image 0 replaces the cycling right slot and climbs
			// from +10 at step 30 to -5 at step 39.
			graphics.drawImage( getImage(0), (GameScreen.screenWidth >> 1) + 51, (GameScreen.screenHeight >> 1) + 10, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage( getImage(3), (GameScreen.screenWidth >> 1) - 1, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage( getImage(1), (GameScreen.screenWidth >> 1) - 53, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
		}
		else if(step < 36) {
			graphics.drawImage( getImage(0), (GameScreen.screenWidth >> 1) + 51, (GameScreen.screenHeight >> 1) + 5, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage( getImage(3), (GameScreen.screenWidth >> 1) - 1, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage( getImage(1), (GameScreen.screenWidth >> 1) - 53, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
		}
		else if(step < 39) {
			graphics.drawImage( getImage(0), (GameScreen.screenWidth >> 1) + 51, GameScreen.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage( getImage(3), (GameScreen.screenWidth >> 1) - 1, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage( getImage(1), (GameScreen.screenWidth >> 1) - 53, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
		}
		else {

			// From step 39 on the frame is static, with images 1, 3 and 0 in line. step keeps
			// growing, but no later branch exists.
			graphics.drawImage( getImage(0), (GameScreen.screenWidth >> 1) + 51, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage( getImage(3), (GameScreen.screenWidth >> 1) - 1, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage( getImage(1), (GameScreen.screenWidth >> 1) - 53, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	private void paintLeftFrame(Graphics graphics) {
		switch (cnt % 3) {
		case 0:
			graphics.drawImage( getImage(7), (GameScreen.screenWidth >> 1) - 53, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 1:
			graphics.drawImage( getImage(8), (GameScreen.screenWidth >> 1) - 53, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 2:
			graphics.drawImage( getImage(6), (GameScreen.screenWidth >> 1) - 53, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
			break;
		}
	}
	
	/**
	 * Right slot order is 8, 6, 7 against the middle's 6, 7, 8 and the left's 7, 8, 6. Each image
	 * therefore shifts one slot to the right per increment of cnt, wrapping from the right slot to
	 * the left.
	 */
	private void paintRightFrame(Graphics graphics) {
		switch (cnt % 3) {
		case 0:
			graphics.drawImage( getImage(8), (GameScreen.screenWidth >> 1) + 51, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 1:
			graphics.drawImage( getImage(6), (GameScreen.screenWidth >> 1) + 51, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 2:
			graphics.drawImage( getImage(7), (GameScreen.screenWidth >> 1) + 51, (GameScreen.screenHeight >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
			break;
		}
	}

	/**************************************************************
	 * 动画帧数控制方法，同Updatable.update
	 **************************************************************/
	public final void update(int deltaTime_) {
		// Each call below step 8 raises step by one, so step 8 is reached after eight calls. At
		// step 8 only cnt counts, and step moves to 9 on the call that makes cnt 19. After that
		// both rise together, one per call.
		switch(step) {
		case 8:
			cnt++;
			if(cnt > 18){
				step++;
			}
			break;
		default:
			step++;
			if(step > 8){
				cnt++;
			}
			break;
		}
	}

	/**************************************************************
	 * 动画图片清空方法，同Widget.clearImage
	 **************************************************************/
	public final void clearImage() {
		// Clears each cached image but keeps the array, so a later paint loads the images again
		// through getImage.
		for (int i = 0; img != null && i < img.length; i++) {
			if (img[i] != null) {
				img[i] = null;
			}
		}
	}
}

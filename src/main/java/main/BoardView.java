/*
 * Draws a map screen made of a background, tiles over covered positions, a cursor and the player's
 * marker. Each item is placed at a fixed pixel offset looked up in POSITION_OFFSETS by row and
 * column. Callers feed state through setImages, setMask, setCursor and setSelected, and paint
 * reads all of it on each frame, so images and mask must be set before the first paint. The
 * caption joins chapterNames[selectedRow] with the column number. clearImage drops the images and
 * the mask, so both must be supplied again before the view is painted.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/********************************************
 * 地图界面渲染类，继承父类Widget
 ********************************************/
final class BoardView extends Widget {

	/*********************
	 * 界面渲染图片数据：tileImage-未开启位置图片；markerImage-玩家标记图片；cursorImage-光标图片；
	 **********************/
	private Image tileImage, markerImage, cursorImage;
	/*********************
	 * 位置数据：cursorRow/cursorCol-光标位置；selectedRow/selectedCol-玩家位置
	 **********************/
	private int cursorRow, cursorCol, selectedRow, selectedCol;
	/*********************
	 * 遮罩数据数组
	 **********************/
	private boolean mask[][];
	/*********************
	 * 存放四个章节出图位置二维数组
	 **********************/
	static short[][][] POSITION_OFFSETS;

    static {
        // Indexed [row][col][0 for x, 1 for y], and each offset is added to the view's x and y.
        // Row 0 has two entries, and rows 1 to 4 have five, six, seven and eight; the first entry
        // of every row is {0, 0}. Rows and columns given to setCursor, setSelected or covered by
        // the mask must stay within these lengths, or paint throws ArrayIndexOutOfBoundsException.
        BoardView.POSITION_OFFSETS = new short[][][]{
            {
                {
                    0, 
                    0
                }, 
                {
                    0, 
                    0
                }
            }, 
            {
                {
                    0, 
                    0
                }, 
                {
                    116, 
                    184
                }, 
                {
                    102, 
                    176
                }, 
                {
                    85, 
                    176
                }, 
                {
                    44, 
                    169
                }
            }, 
            {
                {
                    0, 
                    0
                }, 
                {
                    79, 
                    148
                }, 
                {
                    96, 
                    144
                }, 
                {
                    107, 
                    152
                }, 
                {
                    123, 
                    150
                }, 
                {
                    129, 
                    117
                }
            }, 
            {
                {
                    0, 
                    0
                }, 
                {
                    116, 
                    88
                }, 
                {
                    101, 
                    89
                }, 
                {
                    85, 
                    86
                }, 
                {
                    71, 
                    97
                }, 
                {
                    55, 
                    99
                }, 
                {
                    25, 
                    74
                }
            }, 
            {
                {
                    0, 
                    0
                }, 
                {
                    27, 
                    46
                }, 
                {
                    23, 
                    36
                }, 
                {
                    31, 
                    27
                }, 
                {
                    44, 
                    21
                }, 
                {
                    61, 
                    26
                }, 
                {
                    79, 
                    25
                }, 
                {
                    121, 
                    36
                }
            }
        };
    }
	
    /********************************************************
     * 构造函数，指定界面位置、长宽
     * @param x
     * @param y
     * @param width
     * @param height
     ********************************************************/
    public BoardView( int x, int y, int width, int height )
	{
		super(x, y, width, height);
		// typeId 15 is below 64, so SceneList never calls update on it.
		super.typeId = 15;
	}
	
	/******************************************************************
	 * 设置图片至Image
	 * @param pos		: 位置图片
	 * @param marker	: 玩家标记图片
	 * @param cursor	: 光标图片
	 ******************************************************************/
	public final void setImages( Image pos, Image marker, Image cursor ) {
		this.tileImage = pos;
		this.markerImage = marker;
		this.cursorImage = cursor;
	}

	/*******************************************************
	 * 设置光标坐标
	 * @param row	: 坐标行
	 * @param col	: 坐标列
	 ******************************************************/
	public final void setCursor( int row, int col )
	{
		this.cursorRow = row;
		this.cursorCol = col;
	}

	
	// 设置遮罩
	public final void setMask( boolean[][] mask ) {
		this.mask = mask;
	}

	// 定位玩家位置
	public final void setSelected( int row, int col )
	{
		selectedRow = row;
		selectedCol = col;
	}
	
	/*********************************************************
	 * 绘图方法，绘制地图界面相关图片文字，同Widget.paint
	 *********************************************************/
	public final void paint( Graphics graphics )
	{
		// Only the background is confined to the widget's rectangle. The clip is widened to the
		// whole screen right after, so tiles and markers near the edge are not cut off.
		graphics.setClip(x, y, width, height);
		super.paintBackground(graphics);
		
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		// 绘制遮罩
		for( int row = 0; row < mask.length; row++ ) {
			for ( int col = 0; col < mask[ row ].length; col++ ) {
			
				// A false mask entry means the position is still covered, and it gets a tile
				// centred on its offset. The last column of each row is never tiled: for a mask
				// row of length 5, columns 0 to 3 can be drawn and column 4 is skipped.
				if ( !mask[ row ][ col ] && col != mask[ row ].length - 1 )
					graphics.drawImage( tileImage, x + POSITION_OFFSETS[ row ][ col ][ 0 ], y + POSITION_OFFSETS[ row ][ col ][ 1 ], Graphics.HCENTER | Graphics.VCENTER );
				
			}
		}
	
		// 绘制光标
		graphics.drawImage( cursorImage,  x + POSITION_OFFSETS[ cursorRow ][ cursorCol ][ 0 ], y + POSITION_OFFSETS[cursorRow][cursorCol][1], Graphics.HCENTER | Graphics.BOTTOM );
			
		// 绘制玩家
		graphics.drawImage( markerImage,  x + POSITION_OFFSETS [selectedRow][selectedCol][ 0 ], y + POSITION_OFFSETS[selectedRow][selectedCol][1], Graphics.LEFT | Graphics.BOTTOM);
		// Before this, the cursor is anchored by its bottom centre and the marker by its
		// bottom-left corner, so both stand on the offset point. The caption is drawn last, over
		// the map, two pixels in from the left. For selectedRow 2 and selectedCol 3 it reads the
		// chapter name at index 2 followed by " 3".
		GameScreen.drawOutlinedText( graphics, (new StringBuffer().append(NezhaGame.getInstance().chapterNames[selectedRow])
				.append(" ").append(selectedCol).toString()), 0xFFFFFF, 0xFF0000,  x + 2, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public final void clearImage()
	{
		// Besides the base class images, this drops the three map images and the mask reference.
		// Paint reads mask.length, so setMask must be called again before this view is painted.
		super.clearImage();
		this.tileImage = null;
		this.markerImage = null;
		this.cursorImage = null;
		this.mask = null;
	}
}

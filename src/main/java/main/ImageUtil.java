package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**************************************************************
 * 封装工具类，将图片操作相关静态方法封装，方便调用
 **************************************************************/
public final class ImageUtil {
	/**************************************************************
	 * 遍历图片像素并对背景色进行遮罩，返回遍历数组图片像素
	 *
	 * @param image		: 传入图片
	 * @param offset	: 偏移量（未使用）
	 * @param scanlength: 扫描长度
	 * @param x			: 坐标x
	 * @param y			: 坐标y
	 * @param width		: 图片宽度
	 * @param height	: 图片高度
	 * @return 纯白、纯黑像素被置为透明后的像素数组
	 **************************************************************/
	public static int[] readPixelsMaskingBg(Image image, int offset, int scanlength, int x, int y, int width, int height) {
		// The buffer holds exactly width*height pixels, so scanlength should equal width. A larger
		// stride would need a bigger array for getRGB.
		int rgbData[] = new int[width * height];
		image.getRGB(rgbData, 0, scanlength, x, y, width, height);
		for (int i = 0; i < rgbData.length; i++) {
			// Only fully opaque pure white and pure black become transparent. Every other pixel,
			// including semi-transparent white or black, keeps its value.
			if (rgbData[i] == 0xFFFFFFFF || rgbData[i] == 0xFF000000) {
				rgbData[i] = 0x00000000;
			}
		}
		return rgbData;
	}

	/**************************************************************
	 * 局部区域转换显示图片
	 * @param g			: 画笔对象
	 * @param img		: 传入图片
	 * @param xSrc		: 起始坐标x
	 * @param ySrc		: 起始坐标y
	 * @param width		: 宽度
	 * @param height	: 高度
	 * @param trans		: 变换方式
	 * @param x_dest	: 目标坐标x
	 * @param y_dest	: 目标坐标y
	 * @param anchor	: 停靠基线位置
	 **************************************************************/
	public static void drawImageRegion(Graphics g, Image img, int xSrc, int ySrc, int width, int height, int trans, int x_dest, int y_dest, int anchor) {
		// 源坐标与锚点参数不生效，固定从(0,0)截取并按左上角对齐
		g.drawRegion(img, 0, 0, width, height, trans, x_dest, y_dest, Graphics.TOP | Graphics.LEFT);
		return;
	}
}

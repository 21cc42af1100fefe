package shop;

/**
 * One line of a script: who speaks (the portrait index) and what is said ('^' breaks a line).
 */
public final class ShopEntry {

	private final int index;
	private final String text;

	public ShopEntry(int index, String text) {
		this.index = index;
		this.text = text;
	}

	public int getIndex() {
		return index;
	}

	public String getText() {
		return text;
	}
}

import javax.microedition.lcdui.Font;

public class Fonts {

	/** The game's font, the same one GameCanvas draws with **/
	public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** Height of one text line in that font **/
	public static int lineHeight = font.getHeight();
}

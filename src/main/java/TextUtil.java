/*
 * Wraps a string into lines that fit a pixel width, groups them into pages of as many lines as fit
 * the height, and draws one page at a time. drawText builds the pages only while pages is null, so
 * later strings are ignored until reset. nextPage and prevPage read pages and need one draw first.
 * All state is static, so only one text is paged at a time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextUtil {

	private static byte visibleLines;
	private static byte pageIndex;
	private static boolean pending;

	private static String[][] pages;

	public static void drawText(Graphics g, String string, int rgb, int xx, int yy, 
			int width, int height) {
		
		if (pages == null) {
			pages = paginate(parse(string,
					width),
					(height) / Fonts.lineHeight);
			pageIndex = 0;

			visibleLines = 0;
			if(pending)
				visibleLines = (byte) pages[pageIndex].length;
			pending = false;
		}

		// Every draw shows all lines of the current page, whatever the page methods set here.
		visibleLines = (byte) (pages[pageIndex].length);
		
		g.setFont(Fonts.font);
		g.setColor(rgb);

		for(int i = 0; i < pages[pageIndex].length; i++) {
			if(i < visibleLines) {
				g.drawString(pages[pageIndex][i], xx, yy + Fonts.lineHeight*i, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public static boolean nextPage() {
		if(pageIndex < pages.length - 1) {
			pageIndex++;
			visibleLines = 0;
			return true;
		} else
			return false;
	}

	public static void prevPage() {
		if(pageIndex > 0) {
			pageIndex--;
			visibleLines = 0;
		}
	}
      
	/**
	 * A first pass counts pages to size the array, and a second fills them. Both close a page
	 * after nmax lines, at the last line, or at a marker that follows at least one line. With nmax
	 * 3, seven lines and no markers, the pages hold 3, 3 and 1 lines.
	 */
	private static String[][] paginate(String[] array, int nmax) {
		int j = 0, pc = 0;
		for(int i = 0; i < array.length; i++) {
			if(array[i].equals("下一页")) {
				if(j!=0) {
					pc++;
					j = 0;
				}
				continue;
			}
			j++;
			if(j % nmax == 0 || i == array.length - 1) {
				pc++;
				j = 0;
			}
		}
		if(pc == 0)
			pc = 1;

		Vector v = new Vector();
		String[][] result = new String[pc][];
		int p = 0;
		j = 0;
		for(int i = 0; i < array.length; i++) {
			if(array[i].equals("下一页")) {
				if(j == 0) continue;
			} else {
				j++;
				v.addElement(array[i]);
				if(j % nmax != 0 && i != array.length - 1)
					continue;
			}
			result[p] = new String[v.size()];
			v.copyInto(result[p]);
			v.removeAllElements();
			p++;
			j = 0;
		}

		v = null;
		System.gc();
		return result;
	}

	public static void reset() {
		pages = null;
		pending = false;
	}
      
	private static String[] parse(String str, int width) {
		Font fonttouse = Fonts.font;
		if (str == null) {
			return null;
		}

		// Width is raised to at least the reference character's width, so a line can hold one such
		// character.
		if (width < fonttouse.charWidth('哈')) {
			width = fonttouse.charWidth('哈');
		}

		int i = 0;
		int x = 0;
		Vector v = new Vector();
		char tmp = 0;
		StringBuffer sbtmp = null;

		while(true) {			//	processing the entire string, wrapping while finding breaks

			if (str.length() <= i) {
				break;
			}

			// When the next character would overflow the width, the text before it becomes a line
			// and measuring restarts at that character.
			switch(tmp = str.charAt(i)) {
			case 0x01:		// control characters
			case 0x02:
			case 0x03:
			case 0x04:
			case 0x05:
			case 0x06:
			case 0x07:
			case 0x0B:
			case 0x0E:
			case 0x0F:
			case 0x11:
				if (x + fonttouse.charWidth(tmp) > width) {
					v.addElement(str.substring(0, i));
					str = str.substring(i);
					x = 0;
					i = 0;
					break;
				}

				x += fonttouse.charWidth(tmp);
				i++;
				break;

			case 0x0A:		// \n		(end of line)
				v.addElement(str.substring(0, i));
				str = str.substring(i + 1);
				x = 0;
				i = 0;
				break;

			// The tab is replaced by the indent string without advancing i, so the inserted
			// characters are measured next.
			case 0x09:		// \t		(tab into indent)
				sbtmp = new StringBuffer(str);
				sbtmp.deleteCharAt(i);
				sbtmp.insert(i, "　　");
				str = sbtmp.toString();

				break;
			// The marker goes in ahead of the line still being measured, so the break falls before
			// that line.
			case 0x0C:		// \f		(page break)
				sbtmp = new StringBuffer(str);
				sbtmp.deleteCharAt(i);
				str = sbtmp.toString();
				v.addElement("下一页");
				break;
			case 0x0D:
				sbtmp = new StringBuffer(str);
				sbtmp.deleteCharAt(i);
				str = sbtmp.toString();
				break;
			case 0x08:		// \b		(backspace)
				sbtmp = new StringBuffer(str);
				sbtmp.deleteCharAt(i);
				str = sbtmp.toString();

				break;
			// everything else
			default:
				if (x + fonttouse.charWidth(tmp) > width) {
					v.addElement(str.substring(0, i));
					str = str.substring(i);
					x = 0;
					i = 0;
					break;
				}
				x += fonttouse.charWidth(tmp);
				i++;
				break;
			}
		}
		// The rest is always the last line, so text ending in a newline gives a trailing empty
		// line.
		v.addElement(str);

		String[] s = new String[v.size()];
		v.copyInto(s);
		return s;
	}

}

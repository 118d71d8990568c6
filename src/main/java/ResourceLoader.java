/*
 * Loads bundled resources: raw bytes by name, an icon strip split into menu icons, and a table of
 * UI strings, alongside fixed menu label arrays. The static initializer runs loadIcons when the
 * class is first used, and loadIcons then calls loadStrings, so icons, smallIcons and strings are
 * filled in that order. Any failure there is printed, leaving whichever of these arrays had not
 * yet been assigned null. Icon scaling reads UiStyle.defaultFont, so that class must be usable
 * first.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	public static Image[] icons = null;
	public static Image[] smallIcons = null;
	/**
	 * Created lazily only to supply a Class for getResourceAsStream.
	 */
	private static ResourceLoader instance;
	public static final String[] mainMenuItems = { "Новая Заявка", "Отчеты", "Поиск Заявки", "Пополнить Карту ",
			"Настройки", "Справка", "Выход", };
	public static final String[] requestMenuItems = { "Статусы Заявок", "Отчет по датам", "Баланс", };
	public static final String[] settingsMenuItems = { "Сменить точку", "Пароль", "Соединение", "Хранение Заявок",
			"Доп. вознаграждение", "Сортировка Провайдеров", "Обновить Список Провайдеров", "Личный Кабинет", };
	public static final String[] infoMenuItems = { "О программе", "Данные точки", "Данные телефона",
			"Журнал событий", "Статусы Заявок", "Статусная строка", "Служба поддержки", "Запросить звонок СП", };
	public static final String[] walletMenuItems = { "Мобильный кошелек Билайн", "Бонус", "Баланс", };
	public static final String[] statusLabels = { "Принято:", "Исполнено:", "Отклонено:", "Отменено:",
			"Возврат:", };
	public static String[] strings;

	private ResourceLoader() {
	}

	public static byte[] readResource(String name) throws IOException {
		InputStream in = null;
		try {
			if (instance == null)
				instance = new ResourceLoader();

			if ((in = instance.getClass().getResourceAsStream(name)) == null)
				throw new IOException("File not found!");

			byte[] dest = new byte[1024];

			int expand = 1024;
			// The buffer grows by 1024 bytes whenever it is full, and the loop handles reads that
			// return fewer bytes than asked. Example: a 1500-byte resource fills 1024, grows to
			// 2048, reads 476 more, then is trimmed to 1500.
			for (int length = 0, bytes; true;) {
				if (expand == 0) {
					final byte[] newDest = new byte[dest.length + 1024];
					System.arraycopy(dest, 0, newDest, 0, length);
					dest = newDest;
					expand = newDest.length - length;
				}
				if ((bytes = in.read(dest, length, expand)) < 0) {
					// An empty resource returns a zero-length array.
					if (dest.length != length) {
						final byte[] newDest = new byte[length];
						if (length != 0)
							System.arraycopy(dest, 0, newDest, 0, length);
						dest = newDest;
					}
					return dest;
				}
				length += bytes;
				expand -= bytes;
			}
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception ex) {
				}
		}
	}

	static {
		loadIcons();
	}

	private static void loadIcons() {
		try {
			Image image = Image.createImage("/menu.png");

			int width = image.getWidth();
			int height = image.getHeight();

			// icons too small for the font are scaled up twice
			if (height * 2 < UiStyle.defaultFont.getHeight()) {
				int[] src = new int[width * height];
				int[] dest = new int[src.length * 4];
				image.getRGB(src, 0, width, 0, 0, width, height);

				for (int y = 0, destWidth = 2 * width, destHeight = 2 * height; y < height; ++y) {
					for (int x = 0; x < width; x++) {
						int color = src[y * width + x];
						dest[(y * destWidth + x) * 2 + 1] = color;
						dest[(y * destWidth + x) * 2] = color;
						dest[(y * destWidth + x) * 2 + 1 + destWidth] = color;
						dest[(y * destWidth + x) * 2 + destWidth] = color;
					}
				}

				width = 2 * width;
				height = 2 * height;
				image = Image.createRGBImage(dest, width, height, true);
			}

			// the strip holds square icons side by side
			Image[] tmpIcons = new Image[width / height];
			for (int i = 0, offset = 0; i < tmpIcons.length; i++, offset += height) {
				tmpIcons[i] = Image.createImage(image, offset, 0, height, height, 0);
			}

			// The picks read up to index 8, so the strip must hold at least nine squares.
			icons = new Image[7];
			icons[0] = tmpIcons[0];
			icons[1] = tmpIcons[1];
			icons[2] = tmpIcons[3];
			icons[3] = tmpIcons[4];
			icons[4] = tmpIcons[5];
			icons[5] = tmpIcons[8];
			icons[6] = tmpIcons[7];

			smallIcons = new Image[3];
			smallIcons[0] = tmpIcons[1];
			smallIcons[1] = tmpIcons[2];
			smallIcons[2] = tmpIcons[4];

			loadStrings();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	// The resource is Windows-1251 text, one string per line, with tabs standing for line breaks
	private static void loadStrings() throws IOException {
		byte[] data = readResource("s");

		strings = new String[87];
		int stringCount = 0;
		StringBuffer buff = new StringBuffer();
		// Byte 10 ends a string and is not stored, byte 9 becomes a newline, and a last string
		// without a trailing newline is still kept.
		for (int i = 0; i < data.length; i++) {
			int b = data[i];
			switch (b) {
			case 9:
				b = '\n';
				break;
			case 10:
				strings[stringCount++] = buff.toString();
				buff.setLength(0);
				continue;
			case -88:
				b = 'Ё';
				break;
			case -72:
				b = 'ё';
				break;
			case -71:
				b = '№';
				break;
			default:
				if (b < 0) {
					// Other high bytes are read as negative values and shifted, e.g. -64 becomes
					// 0x410.
					b += 0x450;
				}
				break;
			}
			buff.append((char) b);
		}

		if (buff.length() != 0) {
			strings[stringCount] = buff.toString();
		}
	}
}

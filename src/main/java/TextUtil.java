import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtil {
	
	/**Веса цифр для расчета контрольной суммы*/
	public static final int[] CHECKSUM_WEIGHTS = {
			13,
			97,
			29,
			89,
			41,
			83,
			53,
			79,
			61,
			73,
			67
	};
	
	/**
	 * Stable merge sort of the first count items, done in place. The copy is scratch space and
	 * starts with the same content.
	 */
	public static void sort(Object[] items, int count, ItemComparator comparator) {
		Object[] copy = new Object[count];
		System.arraycopy(items, 0, copy, 0, count);
		mergeSort(copy, items, 0, count, comparator);
	}
	
	/**
	 * Рекурсивная сортировка слиянием
	 */
	private static void mergeSort(Object[] src, Object[] dest, int low, int high, ItemComparator comparator) {
		int length = high - low;
		if (length < 7) {
			for (int i = low; i < high; i++) {
				for (int j = i; j > low && comparator.compare(dest[j - 1], dest[j]) > 0; j--) {
					Object tmp = dest[j];
					dest[j] = dest[j - 1];
					dest[j - 1] = tmp;
				}
			}
			return;
		}
		int destLow = low;
		int destHigh = high;
		int mid = (high + low) >> 1;
		mergeSort(dest, src, low, mid, comparator);
		mergeSort(dest, src, mid, high, comparator);
		// If the two halves are already in order, one copy replaces the merge.
		if (comparator.compare(src[mid - 1], src[mid]) <= 0) {
			System.arraycopy(src, low, dest, destLow, length);
			return;
		}
		int p = low;
		for (int q = mid, i = destLow; i < destHigh; i++) {
			// On ties, <= takes the left item first, which keeps equal items in their original
			// order, so the sort is stable.
			if (q >= high || (p < mid && comparator.compare(src[p], src[q]) <= 0)) {
				dest[i] = src[p++];
			} else {
				dest[i] = src[q++];
			}
		}
	}
	
	/**
	 * Разбивает текст на строки
	 * @param font С помощью этого шрифта будет выполнен перенос.
	 * @param maxWidth Очередная строка дополняется максимально возможным количетвом слов,
	 * пока ее длина при отображении не превысит это число.
	 * @param text Разбиваемый текст.
	 * Текст разбивается на слова по символам пробела.
	 * Если требуется заставить читалку перейти на новую строку,
	 * следует вставить в текст символ '\n'. 
	 * @return Массив строк.
	 * Если первый символ строки является кодом формата, следует его игнорировать.
	 */
	public static Vector wrapText(Font font, int maxWidth, String text) {
		Vector lines = new Vector();
		int length = text.length();
		int lineStart = 0;
		int unused = 0;
		int lastSpace = -1;
		int lineWidth = 0;
		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);
			if (ch == '\n') {
				if (lineStart != i) {
					lines.addElement(text.substring(lineStart, i));
				}
				lineStart = i + 1;
				lastSpace = lineStart;
				lineWidth = 0;
				continue;
			}
			if (ch == ' ') {
				lastSpace = i;
				if (lineStart == i) {
					lineStart++;
					continue;
				}
			}
			lineWidth += font.charWidth(ch);
			if (lineWidth >= maxWidth) {
				i = ((lastSpace > lineStart) ? lastSpace + 1 : i);
				if (lineStart != i) {
					lines.addElement(text.substring(lineStart, i));
				}
				lineStart = i;
				lastSpace = lineStart;
				i = lineStart - 1;
				lineWidth = 0;
			}
		}
		if (lineStart != length) {
			lines.addElement(text.substring(lineStart, length));
		}
		return lines;
	}
	
	/**
	 * Разбивает текст на подстроки по точке с запятой и записывает их в заданный массив.
	 * @param text Текст для разбивки
	 * @param parts Массив для записи результата.
	 * @return Количество записанных подстрок.
	 * В заданный массив записываются только непустые подстроки.
	 * @throws ArrayIndexOutOfBoundsException Заданный массив меньше
	 * проанализированного результата, часть результата не будет записана.
	 */
	public static int splitSemicolons(String text, String[] parts) throws ArrayIndexOutOfBoundsException {
		int length = text.length();
		int count = 0;
		int separator;
		for (int start = 0; start < length; start = separator + 1) {
			separator = text.indexOf(';', start);
			if (separator == -1) {
				parts[count++] = text.substring(start);
				break;
			}
			if (start != separator) {
				parts[count++] = text.substring(start, separator);
			}
		}
		return count;
	}
	
	/**
	 * Вычисляет контрольную сумма номера телефона.
	 * 
	 * @param number Номер телефона
	 * @return 3-значная контрольная сумма
	 */
	public static int computeChecksum(long number) {
		int digit = 0;
		int sum = 0;
		for (int i = 0; i < CHECKSUM_WEIGHTS.length; i++) {
			digit = (int)(number % 10L);
			sum += (digit + 1) * CHECKSUM_WEIGHTS[i];
			number = (number - digit) / 10L;
		}
		return sum % 1000;
	}
	
	/**
	 * Вычисляет трехзначную контрольную сумму телефона и преобразует ее в строку.
	 * Строка всегда будет содержать три символа,
	 * при необходимости в начале строки ставятся нужное количество нулей.
	 * Предназначена в первую очередь для отображения, а не подсчета.
	 * В случае ошибки всегда возвращает "000".
	 * @param number Номер телефона.
	 * Из номера телефона должны быть удалены все разделительные знаки,
	 * типа дефиса или пробела.
	 * @return Строку, содержащую контрольную сумму
	 */
	public static String formatChecksum(String number) {
		int checksum = 0;
		try {
			checksum = TextUtil.computeChecksum(Long.parseLong(number));
		} catch (Exception ignored) {
			
		}
		StringBuffer buffer = new StringBuffer(3);
		buffer.append(checksum);
		if (checksum < 10) {
			buffer.insert(0, "00");
		} else if (checksum < 100) {
			buffer.insert(0, "0");
		}
		return buffer.toString();
	}

}

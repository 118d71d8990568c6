import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Payment requests from the menu to the server stand-in and back.
 */
public class PaymentTest {

	/** Opens Новая Заявка and the provider with this name. */
	static void newRequest(MRMA m, String provider) {
		m.showMainMenu();
		Phone.choose(m, 1);
		ScrollableList list = m.providerList;
		// If several titles match, the last one is selected; if none does, the selection is left
		// as it was.
		for (int i = 0; i < list.source.size(); i++) {
			if (list.source.itemAt(i).getTitle().equals(provider)) {
				list.setSelected(i);
			}
		}
		Phone.press(m, -5);
		assertSame(m.productScreen, m.view.screen);
	}

	static void waitState(OperationRecord record, int state) throws InterruptedException {
		// Polls at most 200 × 50 ms, about ten seconds.
		for (int i = 0; i < 200 && record.state != state; i++) {
			Thread.sleep(50);
		}
		assertEquals(state, record.state);
	}

	@Test
	public void acceptedRejectedAndRefundedRequestsStayRightAfterARestart() throws Exception {
		MRMA m = Phone.boot();
		Sample report = m.store.reports[0];
		// With no report for today the baseline is all zeros; the array is cloned so that later
		// updates to the live report leave it unchanged.
		int[] before = (report == null || !report.day.sameDate(Amount.now())) ? new int[5] : (int[]) report.counts.clone();
		int done = m.stats.getCount(3);

		newRequest(m, "МТС");
		Phone.type(m, "123");
		// Three digits alone bring up the warning; after it closes, typing goes on, so the field
		// ends as "1234567890".
		Phone.press(m, -2);
		assertEquals("Внимание!", m.view.screen.title);
		Phone.press(m, -7);
		Phone.type(m, "4567890");
		Phone.press(m, -2);
		// "150" is stored as 15000, the amount in hundredths.
		Phone.type(m, "150");
		Phone.press(m, -7);
		assertSame(m.statusList, m.view.screen);
		// Each new request is read at index 0, so the store puts the newest first.
		OperationRecord accepted = m.store.getOperation(0);
		waitState(accepted, OperationRecord.STATE_COMPLETED);
		assertEquals("1234567890", accepted.params[0]);
		assertEquals(15000, accepted.amount);

		// this phone's list lets more through than the server's
		Product mts = m.config.configDir.findById(4420);
		// The limit is put back in finally, so later steps and tests see the usual value even if a
		// step throws.
		long end = mts.endValue;
		mts.endValue = 1000000;
		try {
			newRequest(m, "МТС");
			Phone.type(m, "9161234567");
			Phone.press(m, -2);
			Phone.type(m, "4000");
			Phone.press(m, -7);
		} finally {
			mts.endValue = end;
		}
		OperationRecord rejected = m.store.getOperation(0);
		waitState(rejected, OperationRecord.STATE_FATAL);
		assertEquals(1002, rejected.code);

		Phone.choose(m, 1);
		assertTrue(Phone.text(m), Phone.text(m).contains("вне пределов"));
		Phone.press(m, -6);
		waitState(rejected, OperationRecord.STATE_REFUND_ASYNC);
		assertEquals(4000, rejected.code);

		int[] after = m.store.reports[0].counts;
		// Kind 0 grows by both requests; kinds 1, 2 and 4 grow by one each.
		assertEquals(before[0] + 2, after[0]);
		assertEquals(before[1] + 1, after[1]);
		assertEquals(before[2] + 1, after[2]);
		assertEquals(before[4] + 1, after[4]);
		assertEquals(done + 2, m.stats.getCount(3));

		// an older day's report, of the year 2000, so that the restart reads and sorts two
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		Amount.writeTo(out, Amount.parseDate("01.01.00"));
		for (int i = 0; i < 5; i++) {
			// Laid out as Sample(byte[]) reads it: per kind i, count i and sum 100 × i, so kind
			// 4's sum is 400.
			out.writeShort(i);
			out.writeLong(100 * i);
		}
		m.store.reportStore.addRecord(bytes.toByteArray(), 0, bytes.size());
		// and one that can't be read, which the start skips
		m.store.reportStore.addRecord(new byte[3], 0, 3);
		// and so is a template that can't be read
		m.templates.addTemplate("МТС", accepted);
		int templates = m.templates.size();
		// Written straight into the template store, bypassing the templates object, so that only
		// the restart meets it.
		RecordStore.openRecordStore("mrma.templates", false).addRecord(new byte[3], 0, 3);

		int size = m.store.size();
		m = Phone.restart("Главное меню");
		// After the restart the year-2000 report is at index 1 and today's is at index 0.
		assertEquals("01.01.00", m.store.reports[1].day.formatDate());
		assertEquals(templates, m.templates.size());
		assertEquals(400, m.store.reports[1].sums[4]);
		assertEquals(size, m.store.size());
		// The refund state and the counts survive the restart unchanged.
		assertEquals(OperationRecord.STATE_REFUND_ASYNC, m.store.getOperation(0).state);
		assertEquals(done + 2, m.stats.getCount(3));
		assertEquals(before[4] + 1, m.store.reports[0].counts[4]);
		Phone.choose(m, 2);
		Phone.choose(m, 2);
		// Menu 2, row 2 opens a table whose first row is today, with the count of kind 0.
		ResultTable table = (ResultTable) m.view.screen;
		assertEquals(Amount.now().formatDate(), table.rowNames[0]);
		assertEquals(String.valueOf(before[0] + 2), table.cells[0][0]);
	}

	@Test
	public void cardTopUpAsksOnlyTheAmountAndGoesBackToTheMainMenu() throws Exception {
		MRMA m = Phone.boot();
		// Sets the card that the top-up form fills in.
		m.config.setPointCard("10000000001");
		// a form left with a digit before the caret, and the status list opened from Отчеты
		newRequest(m, "МТС");
		Phone.type(m, "1");
		m.showMainMenu();
		Phone.choose(m, 2);
		Phone.choose(m, 1);
		assertSame(m.statusList, m.view.screen);
		int size = m.store.size();

		m.showMainMenu();
		Phone.choose(m, 4);
		// Nothing has been typed yet, so the form's primary command is cancel.
		assertSame(m.cancelCommand, m.productScreen.primaryCommand);
		Phone.press(m, -6, -6, -6);
		assertSame(m.mainMenu, m.view.screen);
		// Leaving the form creates no record.
		assertEquals(size, m.store.size());

		// up to the card field and down again checks the prefilled card
		Phone.choose(m, 4);
		Phone.press(m, -1, -1, -2, -2);
		assertEquals(3, m.productScreen.selectedIndex);
		// Typed into the field at index 3.
		Phone.type(m, "100");
		Phone.press(m, -7);
		assertSame(m.statusList, m.view.screen);
		Phone.press(m, -7);
		assertSame(m.mainMenu, m.view.screen);
		OperationRecord record = m.store.getOperation(0);
		// The card 10000000001 is stored formatted as 100000-00001.
		assertEquals("100000-00001", record.params[0]);
		assertEquals(TextUtil.formatChecksum("10000000001"), record.params[1]);
		waitState(record, OperationRecord.STATE_COMPLETED);
	}

	@Test
	public void templateRefillsTheFormAndKeepsNewValues() throws Exception {
		MRMA m = Phone.boot();
		// With no templates left, saving and the duplicate message depend only on this test.
		while (!m.templates.isEmpty()) {
			m.templates.dropTemplate(0);
		}
		newRequest(m, "Билайн");
		Phone.type(m, "9031234567");
		Phone.press(m, -2);
		Phone.type(m, "50");
		Phone.press(m, -7, '1', -5);
		assertTrue(Phone.text(m).contains("Шаблон сохранен"));
		// Saving the same values again is refused.
		Phone.press(m, -7, -5);
		assertTrue(Phone.text(m).contains("Такой шаблон уже есть"));

		m.showMainMenu();
		Phone.choose(m, 1);
		Phone.choose(m, 1);
		assertSame(m.templateList, m.view.screen);
		// a number past the list's end picks its last row
		Phone.choose(m, 2);
		assertEquals("50.00", ((MultiTapField) m.productScreen.getItem(2)).getRawText());
		// The refilled field then reads 250.00, stored as 25000, and the template at index 0 takes
		// the new amount.
		Phone.type(m, "2");
		Phone.press(m, -7);
		assertEquals(25000, m.templates.getTemplate(0).amount);
		waitState(m.store.getOperation(0), OperationRecord.STATE_COMPLETED);
		waitState(m.store.getOperation(1), OperationRecord.STATE_COMPLETED);

		m.showMainMenu();
		Phone.choose(m, 1);
		Phone.choose(m, 1);
		// Removing the only template leaves the list empty, and the provider list shows instead.
		Phone.press(m, -6);
		assertTrue(m.templates.isEmpty());
		assertSame(m.providerList, m.view.screen);
	}
}

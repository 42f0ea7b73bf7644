/*
 * Checks which choice each dialog reports after a row is tapped or back is pressed, and that every
 * reported choice reaches the listener exactly once. The listener here is the heard list's add
 * method. setUp plants the Robolectric application in Autour's static field before each test, and
 * admin builds an AdminDialog from three bundle values.
 */
package com.brisalio.autour.dialogs;

import static org.junit.Assert.assertEquals;

import com.brisalio.autour.Autour;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Which choice a tapped row or the back key hands to the loader. */
@RunWith(RobolectricTestRunner.class)
public class DialogChoiceTest
{
	/**
	 * Every dialog passed to the listener lands here; the tests count its entries to see how many
	 * choices were reported.
	 */
	private final List<IAutourDialog> heard = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		Field application = Autour.class.getDeclaredField("application");
		application.setAccessible(true);
		application.set(null, RuntimeEnvironment.getApplication());
	}

	/**
	 * A value of zero leaves that bundle's row out, so the row indexes shift; with custom and
	 * staging at zero the rows are Head, then Production.
	 */
	private AdminDialog admin(int custom, int head, int staging)
	{
		Map<String, Integer> options = new HashMap<>();
		options.put("custom", custom);
		options.put("head", head);
		options.put("staging", staging);
		return new AdminDialog(heard::add, "admin-dialog", options);
	}

	@Test
	public void adminRowsShiftWithTheBundlesOffered()
	{
		AdminDialog headOnly = admin(0, 1, 0);
		// rows: Head, Production
		headOnly.onClick(1);
		// Row 1 is Production only because the custom and staging rows are absent.
		assertEquals(AdminDialog.AdminOptionBundleProduction, headOnly.getSelectedButton());
		// A dialog that offers custom reports Custom before any tap; since it is never tapped, it
		// adds nothing to heard, which still holds only headOnly's choice.
		assertEquals(AdminDialog.AdminOptionBundleCustom, admin(7, 1, 1).getSelectedButton());
		assertEquals(1, heard.size());
	}

	@Test
	public void languageRowGivesItsCode()
	{
		LanguageDialog dialog = new LanguageDialog(heard::add, "language-dialog", Arrays.asList("en", "es"));
		// Row 1 maps to the second code in the list, "es".
		dialog.onClick(1);
		assertEquals("es", dialog.getSelectedLanguageCode());
		assertEquals(1, heard.size());
	}

	@Test
	public void backOnAMessageCountsAsItsLastButton()
	{
		MessageDialog confirm = new MessageDialog(heard::add, "confirm-dialog-mandatory", "needed", new String[] { "Yes", "No" });
		// Back on a two-button message selects index 1, its last button.
		confirm.onCancel();
		assertEquals(1, confirm.getSelectedButton());
		// the failure message has no button: back is its only way out
		MessageDialog failed = new MessageDialog(heard::add, "failed-dialog", "Download failed", new String[0]);
		failed.onCancel();
		// With no buttons, back gives index 0. Each onCancel reported once, so heard holds 2.
		assertEquals(0, failed.getSelectedButton());
		assertEquals(2, heard.size());
	}
}

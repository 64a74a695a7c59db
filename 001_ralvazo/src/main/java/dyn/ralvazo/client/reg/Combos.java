package dyn.ralvazo.client.reg;

import java.util.Locale;
import java.util.TreeSet;

import org.jallerex.utils.swing.MyComboBox;

/**
 * The choice lists of the user data page.
 */
public class Combos {
	private static final String[] TITLES = { "Mr.", "Ms.", "Dr.", "Prof.", "Ing." };

	public static MyComboBox createTitleCombo() {
		return new MyComboBox(TITLES);
	}

	/**
	 * The English names of the ISO countries, sorted.
	 */
	public static MyComboBox createCountryCombo() {
		TreeSet<String> names = new TreeSet<String>();
		for (String code : Locale.getISOCountries())
			names.add(new Locale("", code).getDisplayCountry(Locale.ENGLISH));
		return new MyComboBox(names.toArray());
	}
}

package com.solvenix.mileagetracker;

import java.util.Locale;

public enum TripCategoryEnum
{
	/**
	 * Each mask is a distinct single bit (1, 2, 4, 8, 0x10, 0x20), so several categories OR-ed
	 * into one int can each still be tested. Colors are ARGB with alpha 0xFF, so they are fully
	 * opaque.
	 */
	Business("Business",'B',1,0xFF000066),
	Medical("Medical",'M',2,0xFFCC00CC),
	Relocation("Relocation",'R',0x4,0xFFCC66CC),
	Charity("Charity",'C',0x8,0xFF0066CC),
	Other("Other",'O',0x10,0xFFCC9900),
	Unclassified("Unclassified",'U',0x20, 0xFF666666);
	/**
	 * the local field to store the text to be presented for the category in the radio buttons
	 */
	private final String radioText;
	private final int color;
	private final char categoryLetter;
	private final String categoryLetterString;
	private final int mask;

	private TripCategoryEnum(String radioText, char categoryLetter, int mask, int color)
	{
		this.radioText = radioText;
		this.color = color;
		this.categoryLetter = categoryLetter;
		this.mask = mask;
		this.categoryLetterString = String.valueOf(categoryLetter);
	}

	@Override
	public String toString()
	{
		if (null == radioText || radioText.isEmpty())
			super.name();
		return radioText;
	}
	
	public String getRadioText() {
		return radioText;
	}


	/**
	 * listener interface for updating summary classification information that may not be in view when interacting with
	 * the drive classification radio button clusters.
	 */
	public interface ChangeListener
	{
		/**
		 * notify the change listener of a classification change
		 * 
		 * @param tripCategory
		 */
		void selectionChanged(TripCategoryEnum tripCategory);
	}

	/**
	 * convenience method to interwork descriptive categorization names to enumeration values.
	 * 
	 * @param s
	 *            the input string to be converted to an enum value.
	 * @return the TripCategory key for the passed string
	 */
	public static TripCategoryEnum fromString(String s)
	{
		// Null or empty input gives Unclassified. Matching runs in three passes: exact text or
		// name ignoring case, then a fixed prefix, then the first letter. For example,
		// "charitable" gives Charity by prefix, "o" gives Other by letter, and "xyz" falls through
		// to Unclassified.
		if (null != s && !s.isEmpty())
		{
			String p;
			// cycle through the values of the enum to try to match the name() or the radioText
			// returning at the first satisfactory match
			for (TripCategoryEnum tce : TripCategoryEnum.values())
			{
				if (tce.radioText.equalsIgnoreCase(s) || tce.name().equalsIgnoreCase(s))
				{
					return tce;
				}
			}

			// broaden the search to allow for a few prefixes
			p = s.toLowerCase(Locale.US);
			if (p.startsWith("bus"))
				return TripCategoryEnum.Business;
			else if (p.startsWith("cha"))
				return TripCategoryEnum.Charity;
			else if (p.startsWith("med"))
				return TripCategoryEnum.Medical;
			else if (p.startsWith("rel"))
				return TripCategoryEnum.Relocation;

			// try to filter to the first character
			char c = Character.toLowerCase(p.charAt(0));
			// Category letters are unique, so at most one constant can match here.
			for (TripCategoryEnum tce : TripCategoryEnum.values())
			{
				if (Character.toLowerCase(tce.categoryLetter) == c)
					return tce;
			}
		}
		return TripCategoryEnum.Unclassified;

	}

	/**
	 * check for equivalence based on the first 'letter' of the input relative to it's constant
	 * @param input
	 * @return
	 */
	public boolean equiv(String input)
	{
		// A null input throws. The comparison uses the first letter of name(), which equals
		// categoryLetter for every constant.
		if(input.length() < 1)
			return false;
		
		return Character.toLowerCase(input.charAt(0)) == Character.toLowerCase(this.name().charAt(0));
	}
	
	public int getColor() {
		return color;
	}
	
	public String getCategoryLetterString()
	{
		return categoryLetterString;
	}

	public int getMask() {
		return mask;
	}

	/**
	 * convenience method for tests, ensuring Unclassified is correct and complete
	 * @param driveClassification
	 * @return
	 */
	public static boolean isUnclassified(TripCategoryEnum driveClassification) {
		// A null value counts as unclassified.
		return (null == driveClassification || driveClassification == Unclassified );
	}

	/**
	 * convenience method for tests, ensuring Unclassified is correct and complete
	 * @param driveClassification
	 * @return
	 */
	public static boolean isUnclassified(String driveClassification) {
		// Any string fromString cannot match maps to Unclassified, so it returns true.
		return isUnclassified(TripCategoryEnum.fromString(driveClassification));
	}

}

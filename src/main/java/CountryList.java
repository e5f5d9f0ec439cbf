/**
 * Interface to country list.
 */

public interface CountryList extends GameOptions
{
  /**
   * The three arrays are parallel: countryCodes[i], countryRanks[i] and countryNames[i] describe
   * the same country, 16 entries each.
   */
  String[] countryCodes = 
  {
    "FIN",
    "CZE",
    "AUT",
    "SLO",
    "GER",
    "UKR",
    "JPN",
    "SVK",
    "RUS",
    "USA",
    "SUI",
    "DEN",
    "SWE",
    "CAN",
    "LAT",
    "BLR"
  };

  /**
   * One value per code at the same index; for example, index 0 pairs FIN with 2 and index 14 pairs
   * LAT with -2.
   */
  int []countryRanks = 
  {
    2, 4, -1, -1, 1, -1, 0, 2, 4, 1, 0, -1, 3, 4, -2, -2
  };

  String[] countryNames = 
  {
    "Finland",
    "Czech Republic",
    "Austria",
    "Slovenia",
    "Germany",
    "Ukraine",
    "Japan",
    "Slovakia",
    "Russia",
    "USA",
    "Switzerland",
    "Denmark",
    "Sweden",
    "Canada",
    "Latvia",
    "Belarus"
  };

  int getModIndex();
  boolean isAutomatic();
  int getSpeedIndex();
  int getRefBlind();
  boolean isNeverFaul();
  String getYourCountry();
  String getOpponentCountry();
  boolean isTrainingOnly();
  /**
   * An index into the three arrays above, since OptionsForm builds its country group from
   * countryCodes in this order.
   */
  int getYourCountryIndex();
}

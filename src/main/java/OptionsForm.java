/*
 * Options form for the hockey game. It holds exclusive groups for speed, mode, refBlind and both
 * countries, plus three single-entry checkbox groups. The getters read the current selections
 * directly. writeTo and readFrom share one fixed byte layout, and the country defaults come from
 * text keys.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

public class OptionsForm extends OptionsScreen
  implements CountryList
{
  ChoiceGroup yourCountryGroup;
  ChoiceGroup opponentGroup;
  ChoiceGroup speedGroup;
  ChoiceGroup modGroup;
  ChoiceGroup automaticGroup;
  ChoiceGroup refBlindGroup;
  ChoiceGroup neverFaulGroup;
  ChoiceGroup trainingGroup;

  OptionsForm(HockeyProf prof)
  {
    super(prof);

    // Each text key gives one choice label; the array order below fixes the indexes the getters
    // return, so speeds give fast 0, normal 1, slow 2 and ultraSlow 3, and mods give exhibition 0,
    // worldCup 1, penaltyMod 2.
    String fast = prof.getString("fast");
    String normal = prof.getString("normal");
    String slow = prof.getString("slow");
    String ultraSlow = prof.getString("ultraSlow");
    String exhibition = prof.getString("exhibition");
    String wc = prof.getString("worldCup");
    String modName = prof.getString("modName");
    String penay = prof.getString("penaltyMod");
    String p0 = prof.getString("p0");
    String p30 = prof.getString("p30");
    String p60 = prof.getString("p60");
    String p100 = prof.getString("p100");

    String mods[] =
    {
      exhibition,
      wc,
      penay
    };

    String speeds[] =
    {
      fast,
      normal,
      slow,
      ultraSlow
    };

    String prefs[] =
    {
      p0,
      p30,
      p60,
      p100
    };

    String speedGroupTitle = prof.getString("speedNames");

    speedGroup = new ChoiceGroup(speedGroupTitle,
                                 Choice.EXCLUSIVE,
                                 speeds,
                                 null);

    this.append(speedGroup);

    modGroup = new ChoiceGroup(modName,
                                 Choice.EXCLUSIVE,
                                 mods,
                                 null);

    this.append(modGroup);

    String prefName = prof.getString("refBlind");

    refBlindGroup = new ChoiceGroup(prefName,
                                    Choice.EXCLUSIVE,
                                    prefs,
                                    null);
    this.append(refBlindGroup);

    // A MULTIPLE group with one entry acts as a checkbox; its flag is read and set at index 0.
    neverFaulGroup = new ChoiceGroup("",Choice.MULTIPLE);
    neverFaulGroup.append(prof.getString("neverFaul"), null);
    this.append(neverFaulGroup);

    automaticGroup = new ChoiceGroup("",Choice.MULTIPLE);
    automaticGroup.append(prof.getString("automatic"), null);
    this.append(automaticGroup);

    trainingGroup = new ChoiceGroup("",Choice.MULTIPLE);
    trainingGroup.append(prof.getString("trainingOnly"), null);
    this.append(trainingGroup);

    String youName = prof.getString("YourCountry");

    // Both country groups list the codes in CountryList order, so a selected index also indexes
    // countryRanks and countryNames.
    yourCountryGroup = new ChoiceGroup(youName,
                                       Choice.EXCLUSIVE,
                                       countryCodes,
                                       null);

    this.append(yourCountryGroup);

    String oppName = prof.getString("OponentCountry");

    opponentGroup = new ChoiceGroup(oppName,
                                    Choice.EXCLUSIVE,
                                    countryCodes,
                                    null);

    this.append(opponentGroup);

    String youDef = prof.getString("YourCountryChoice");

    // An unknown or missing default falls back to index 2 (AUT) here and to index 1 (CZE) for the
    // opponent. With HockeyProf, a missing key returns the key text itself, which matches no code.
    int choice = indexOfCountry(youDef);

    if (choice != -1)
      yourCountryGroup.setSelectedIndex(choice, true);
    else
      yourCountryGroup.setSelectedIndex(2, true);

    String oppDef = prof.getString("OponentCountryChoice");

    choice = indexOfCountry(oppDef);

    if (choice != -1)
      opponentGroup.setSelectedIndex(choice, true);
    else
      opponentGroup.setSelectedIndex(1, true);
  }

  /**
   * Getter for property yourCountry.
   * @return Value of property yourCountry.
   */
  public String getYourCountry()
  {
    return CountryList.countryCodes[yourCountryGroup.getSelectedIndex()];
  }

  /**
   * Getter for property opponentCountry.
   * @return Value of property opponentCountry.
   */
  public String getOpponentCountry()
  {
    return CountryList.countryCodes[opponentGroup.getSelectedIndex()];
  }

  /**
   * Writes eight bytes in a fixed order: speed, your country, opponent, mode, automatic, refBlind,
   * neverFaul, training. Each index fits in a byte, since no group has more than 16 entries.
   */
  public void writeTo(DataOutputStream out)
    throws IOException
  {
    out.writeByte(speedGroup.getSelectedIndex());
    out.writeByte(yourCountryGroup.getSelectedIndex());
    out.writeByte(opponentGroup.getSelectedIndex());
    out.writeByte(modGroup.getSelectedIndex());
    out.writeBoolean(isAutomatic());
    out.writeByte(refBlindGroup.getSelectedIndex());
    out.writeBoolean(isNeverFaul());
    out.writeBoolean(isTrainingOnly());
  }

  /**
   * Must read in exactly the order writeTo wrote. An index out of range for its group makes
   * setSelectedIndex throw, which loadRecord reports as a failed load.
   */
  public void readFrom(DataInputStream in)
    throws IOException
  {
    speedGroup.setSelectedIndex(in.readByte(), true);
    yourCountryGroup.setSelectedIndex(in.readByte(), true);
    opponentGroup.setSelectedIndex(in.readByte(), true);
    modGroup.setSelectedIndex(in.readByte(), true);

    boolean automatic = in.readBoolean();

    if (automatic)
    {
      automaticGroup.setSelectedIndex(0, true);
    } else
    {
      automaticGroup.setSelectedIndex(0, false);
    }

    refBlindGroup.setSelectedIndex(in.readByte(), true);

    boolean neverFaul = in.readBoolean();

    if (neverFaul)
    {
      neverFaulGroup.setSelectedIndex(0, true);
    } else
    {
      neverFaulGroup.setSelectedIndex(0, false);
    }

    boolean trainingOnly = in.readBoolean();

    if (trainingOnly)
    {
      trainingGroup.setSelectedIndex(0, true);
    } else
    {
      trainingGroup.setSelectedIndex(0, false);
    }

    // After loading, training-only is not left combined with mode index 1 (the worldCup entry);
    // the mode falls back to index 0. This check runs only on load.
    if (isTrainingOnly() && 
        (modGroup.getSelectedIndex() == 1))
    {
      modGroup.setSelectedIndex(0, true);
    }
  }

  public int getSpeedIndex()
  {
    return speedGroup.getSelectedIndex();
  }
  public int getModIndex()
  {
    return modGroup.getSelectedIndex();
  }

  public boolean isAutomatic()
  {
    return automaticGroup.isSelected(0);
  }
  public boolean isNeverFaul()
  {
    return neverFaulGroup.isSelected(0);
  }
  public boolean isTrainingOnly()
  {
    return trainingGroup.isSelected(0);
  }
  public int getRefBlind()
  {
    return refBlindGroup.getSelectedIndex();
  }

  public int getYourCountryIndex()
  {
    return yourCountryGroup.getSelectedIndex();
  }

  /**
   * Linear search for an exact code match; returns -1 when nothing matches, including for a null
   * name.
   */
  private int indexOfCountry(String name)
  {
    for (int i = 0; i < CountryList.countryCodes.length; ++i)
    {
      if (CountryList.countryCodes[i].equals(name))
      {
        return i;
      }
    }
    return -1;
  }
}

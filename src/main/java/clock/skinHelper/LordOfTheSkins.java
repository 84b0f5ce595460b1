/*
 * Tracks which numbered skins are unlocked, as a set of number strings stored in the private
 * "AppPrefs" preferences and saved again after each change. One shared instance is built from the
 * first Context given; a caller finds a locked skin with findNextOrderNumOfSkinToUnlock, passes it
 * to setOrderNumOfSkinToUnlock, then calls unlockSkin to store it.
 */
package clock.skinHelper;

import android.content.Context;
import android.content.SharedPreferences;

import clock.R;

import java.util.HashSet;

public class LordOfTheSkins {

  private static LordOfTheSkins instance;

  private static final String LOG_TAG =  "LordOfTheSkins";

  private int totalNumOfSkins;
  private SharedPreferences prefs;
  private HashSet<String> unlockedItems;
  private int startNumOfUnlockedSkins;
  private int orderNumOfSkinToUnlock;
  private String keyUnlockedSkins;


  private LordOfTheSkins() {}

  private LordOfTheSkins(Context context) {

    prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

    totalNumOfSkins = Integer.parseInt(context.getString(R.string.total_num_of_backgrounds));
    startNumOfUnlockedSkins = Integer.parseInt(context.getString(R.string.num_of_unlocked_backgrounds));
    keyUnlockedSkins = context.getString(R.string.key_UnlockedSkins);

    //prave se defaultne vrednosti ako nije setovano nista:
    HashSet<String> defValues = new HashSet<> ();
    for (int i = 0; i < startNumOfUnlockedSkins; i++)
    {
      // With a starting count of 3 the defaults are "1", "2" and "3", so skins are numbered from
      // 1.
      defValues.add(String.valueOf(i+1));
    }

    // Copies the stored set so later adds change only this object's own set.
    unlockedItems =new HashSet<>( prefs.getStringSet(context.getString(R.string.key_UnlockedSkins), defValues));
  }


  //singleton
  public static LordOfTheSkins getInstance(Context context) {

    if (null == instance)
    {
      // Later calls return this instance and ignore their Context.
      instance = new LordOfTheSkins(context);
    }
    return instance;
  }

    public void updateOldUsersData() {
        //proveriti zbog starog formata i dodati ako ne postoji:
        if (prefs.contains("NumberOfUnlockedBackgrounds")) {
            int num = prefs.getInt("NumberOfUnlockedBackgrounds", startNumOfUnlockedSkins);
            if (unlockedItems.size() < num) //nema sta da se radi ako je unlockedItems veci
            {
                // Moves an old integer count into the set: with a start of 3 and a stored count of
                // 5, "4" and "5" are added and saved.
                for (int i = startNumOfUnlockedSkins + 1; i <= num; i++) {
                    unlockedItems.add(String.valueOf(i));
                }
                prefs.edit().putStringSet(keyUnlockedSkins, unlockedItems).apply();
            }
        }
  }

  public int getTotalNumOfSkins() {
    return totalNumOfSkins;
  }

  public boolean isUnlocked(int skinNum)
  {
    return unlockedItems.contains(String.valueOf(skinNum));
  }


  public boolean isThereAnyLockedSkin()
  {
    return unlockedItems.size() < totalNumOfSkins;
  }


  public void setOrderNumOfSkinToUnlock(int num)
  {
    orderNumOfSkinToUnlock = num;
  }

  public void unlockSkin()
  {
    // The field starts at 0, so calling this before a number is set stores nothing.
    if (orderNumOfSkinToUnlock > 0)
    {
      unlockedItems.add(String.valueOf(orderNumOfSkinToUnlock));

      prefs.edit().putStringSet(keyUnlockedSkins, unlockedItems).apply();

      // Reset so a repeated call stores nothing until a new number is set.
      orderNumOfSkinToUnlock = -1;
    }
  }

  public int findNextOrderNumOfSkinToUnlock()
  {
    // Scans from the starting count through the total, inclusive, and returns the first number
    // missing from the set, or -1 if every one is present.
    int i = startNumOfUnlockedSkins;

    while(i <= totalNumOfSkins)
    {
      if (!unlockedItems.contains(String.valueOf(i)))
      {
        return i; //vracamo rednu vrednost prvog pronadjenog zaključanog numera
      }
      i++;
    }

    return -1; //nismo našli nijedan preostali
  }


}

/*
 * Keeps the user's session and map settings in a private SharedPreferences file named by SP_NAME,
 * with one key per get/set/clear group, and holds two static in-memory bitmap caches. Each
 * constructor call opens the file, publishes itself through the static userLocalStore field and
 * replaces both caches with new empty ones, so bitmaps cached by an earlier instance are dropped.
 * Getters return a fixed default when a key is absent, setters save with apply and clear methods
 * remove with commit.
 */
package rs.belnevio.and_belnevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.LruCache;

public class UserLocalStore {
    public static final String SP_NAME = "userDetails";
    /**
     * Cover bitmaps keyed by string, weighed in kilobytes by sizeOf so the KB budget computed in
     * the constructor applies; null until the first UserLocalStore is constructed.
     */
    public static LruCache<String,Bitmap> coverImages;
    /**
     * Same budget and sizing rule as coverImages but a separate cache, so cover and logo bitmaps
     * never evict each other.
     */
    public static LruCache<String,Bitmap> logoImages;
    /**
     * Points at the most recently constructed instance and stays null until the first constructor
     * call.
     */
    public static UserLocalStore userLocalStore;
    SharedPreferences userLocalDatabase;
    public UserLocalStore(Context context){
        // MODE_PRIVATE limits the file to this app, and every instance built from any Context of
        // the app reads and writes the same file.
        userLocalDatabase = context.getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        userLocalStore = this;
        // LruCache sizes below are in kilobytes, so the heap limit is converted to KB. For
        // example, a 256 MB heap gives 262144 KB, so each cache gets 65536 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use a quarter of the available memory (in KB) for each memory cache, half for both.
        final int cacheSize = maxMemory / 4;
        // Replaces any cache from an earlier construction, and all of its entries are lost.
        coverImages = new LruCache<String,Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap bitmap){
                // Returns the entry's weight in KB to match cacheSize: a 512x512 ARGB_8888 bitmap
                // is 1048576 bytes, so it weighs 1024, while a bitmap under 1024 bytes weighs 0.
                return bitmap.getByteCount() / 1024;
            }
        };
        logoImages = new LruCache<String,Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap bitmap){
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public String getUsername(){
        // Returns an empty string, not null, when no username has been saved.
        return userLocalDatabase.getString("username","");
    }
    public void setUsername(String username){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        spEditor.putString("username",username);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getter already sees the new value.
        spEditor.apply();
    }

    public void clearUsername(){
        // commit writes synchronously on the calling thread and returns whether it succeeded; that
        // result is discarded here.
        userLocalDatabase.edit().remove("username").commit();
    }

    public String getBaseMapUrl(){
        return userLocalDatabase.getString("basemap_url","");
    }
    public void setBaseMapUrl(String baseMapUrl){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        spEditor.putString("basemap_url",baseMapUrl);
        spEditor.apply();
    }

    public void clearBaseMapUrl(){
        userLocalDatabase.edit().remove("basemap_url").commit();
    }

    public String getBaseMapName(){
        return userLocalDatabase.getString("basemap_name","");
    }
    public void setBaseMapName(String baseMapName){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        spEditor.putString("basemap_name",baseMapName);
        spEditor.apply();
    }

    public void clearBaseMapObject(){
        userLocalDatabase.edit().remove("basemap_object").commit();
    }

    public String getBaseMapObject(){
        return userLocalDatabase.getString("basemap_object","");
    }
    public void setBaseMapObject(String baseMapObject){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        spEditor.putString("basemap_object",baseMapObject);
        spEditor.apply();
    }

    public void clearBaseMapName(){
        userLocalDatabase.edit().remove("basemap_name").commit();
    }

    public String getLongitude(){
        return userLocalDatabase.getString("longitude","");
    }
    public void setLongitude(String longitude){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        spEditor.putString("longitude",longitude);
        spEditor.apply();
    }

    public void clearLongitude(){
        userLocalDatabase.edit().remove("longitude").commit();
    }

    public String getLatitude(){
        return userLocalDatabase.getString("latitude","");
    }
    public void setLatitude(String latitude){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        spEditor.putString("latitude",latitude);
        spEditor.apply();
    }

    public void clearLatitude(){
        userLocalDatabase.edit().remove("latitude").commit();
    }

    public String getZoom(){
        // Zoom is stored as text, and when the key is absent "17.0" is returned, so callers that
        // parse it get a number even before any save.
        return userLocalDatabase.getString("zoom","17.0");
    }
    public void setZoom(String zoom){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        spEditor.putString("zoom",zoom);
        spEditor.apply();
    }

    public void clearZoom(){
        userLocalDatabase.edit().remove("zoom").commit();
    }

    public String getLanguage(){
        // Returns "rs" when no language has been stored.
        return userLocalDatabase.getString("language","rs");
    }
    public void setLanguage(String language){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        spEditor.putString("language",language);
        spEditor.apply();
    }

    public void clearLanguage(){
        userLocalDatabase.edit().remove("language").commit();
    }

    public String getThemes(){
        return userLocalDatabase.getString("themes","");
    }
    public void setThemes(String themes){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        spEditor.putString("themes",themes);
        spEditor.apply();
    }

    public void clearThemes(){
        userLocalDatabase.edit().remove("themes").commit();
    }

    public String getRefreshToken(){
        // No clear method exists for this key alone; clearUserData removes it together with the
        // access token.
        return userLocalDatabase.getString("refresh_token","");
    }
    public void setRefreshToken(String refreshToken){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        spEditor.putString("refresh_token",refreshToken);
        spEditor.apply();
    }

    public String getAccessToken(){
        return userLocalDatabase.getString("access_token","");
    }
    public void setAccessToken(String accessToken){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        spEditor.putString("access_token",accessToken);
        spEditor.apply();
    }

    public void clearAccessToken(){
        userLocalDatabase.edit().remove("access_token").commit();
    }

    public String getFullName(){
        return userLocalDatabase.getString("fullName","");
    }
    public void setFullName(String fullName){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        spEditor.putString("fullName",fullName);
        spEditor.apply();
    }

    public int getUserId(){
        // Returns 0 when no id was stored, so a missing id cannot be told apart from a stored id
        // of 0.
        return userLocalDatabase.getInt("userId",0);
    }
    public void setUserId(int userId){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        spEditor.putInt("userId",userId);
        spEditor.apply();
    }
    public void setUserLoggedIn(boolean loggedIn){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        spEditor.putBoolean("loggedIn",loggedIn);
        spEditor.apply();
    }

    public boolean getUserLoggedIn(){
        // Stays false until setUserLoggedIn(true) is called, and clearUserData does not reset it.
        return userLocalDatabase.getBoolean("loggedIn",false);
    }

    public void clearUserData(){
        // Removes only the two tokens and the saved coordinates; username, full name, user id, the
        // logged-in flag, and the map and language settings all remain.
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        // The four removals share one editor, and each is followed by commit, which saves
        // synchronously before the next step.
        spEditor.remove("access_token").commit();
        spEditor.remove("refresh_token").commit();
        spEditor.remove("longitude").commit();
        spEditor.remove("latitude").commit();

        spEditor.apply();
    }


    public String getTranslation(){
        // Reads the "translations" key, the same key that setTranslations writes and
        // clearTranslations removes.
        return userLocalDatabase.getString("translations","");
    }
    public void setTranslations(String translations){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        spEditor.putString("translations",translations);
        spEditor.apply();

    }

    public void clearTranslations(){
        userLocalDatabase.edit().remove("translations").commit();
    }

    public String getKatastarskeOpstinu(){
        return userLocalDatabase.getString("katastarske_opstinu","");
    }
    public void setKatastarskeOpstinu(String katastarskeOpstinu){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        spEditor.putString("katastarske_opstinu",katastarskeOpstinu);
        spEditor.apply();

    }

    public void clearKatastarskeOpstinu(){
        userLocalDatabase.edit().remove("katastarske_opstinu").commit();
    }

    public String getOpstine(){
        return userLocalDatabase.getString("opstine","");
    }
    public void setOpstine(String opstine){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        spEditor.putString("opstine",opstine);
        spEditor.apply();

    }

    public void clearOpstine(){
        userLocalDatabase.edit().remove("opstine").commit();
    }

    public String getSelectedOpstinu(){
        // Uses the key "opstina", which is separate from the "opstine" key used by getOpstine.
        return userLocalDatabase.getString("opstina","");
    }
    public void setSelectedOpstinu(String selectedOpstinu){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        spEditor.putString("opstina",selectedOpstinu);
        spEditor.apply();

    }

    public void clearSelectedOpstinu(){
        userLocalDatabase.edit().remove("opstina").commit();
    }

    public String getSelectedLayers(){
        // As with the other string settings, an unsaved selection returns an empty string.
        return userLocalDatabase.getString("selectedLayers","");
    }
    public void setSelectedLayers(String selectedLayers){
        SharedPreferences.Editor spEditor = userLocalDatabase.edit();

        spEditor.putString("selectedLayers",selectedLayers);
        spEditor.apply();

    }

    public void clearSelectedLayers(){
        userLocalDatabase.edit().remove("selectedLayers").commit();
    }
}

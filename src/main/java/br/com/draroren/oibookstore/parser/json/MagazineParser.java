/*
 * Builds magazine objects from JSON text: one edition's descriptor with its pages, the store's
 * magazine list, a list of editions and a single owned edition. Fields are read with optString and
 * optInt, so a missing key gives an empty string or 0 instead of an error. Required structure,
 * such as each page's content key, does throw. getContentDescriptor only reads a file's text
 * through FileUtil.
 */
package br.com.draroren.oibookstore.parser.json;

import android.text.TextUtils;

import br.com.draroren.oibookstore.models.magazine.LocalMagazine;
import br.com.draroren.oibookstore.models.magazine.Magazine;
import br.com.draroren.oibookstore.models.magazine.MagazinePage;

import com.draroren.corelibrary.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for magazine JSON data.
 */
public class MagazineParser {

  /**
   * Key names read from the magazine JSON, kept here as local constants rather than JSONKey
   * entries.
   */
  private static final String EDITION_TITLE = "edition_title";
  private static final String DRM_VERSION = "drm_version";
  private static final String MAGAZINE_ID = "magazine_id";
  private static final String EDITION_NUMBER = "edition_number";
  private static final String MAGAZINE_NAME = "magazine_name";
  private static final String PUBLICATION_DATE = "publication_date";
  private static final String COVER_IMAGE = "cover_image";
  private static final String EDITION_DESC = "edition_description";
  private static final String PAGES = "pages";
  private static final String CONTENT = "content";
  private static final String IMAGE = "image";
  private static final String MAGAZINE_YEAR = "magazine_year";

  private static final String MAGAZINE_COVER = "magazine_cover";
  private static final String LAST_EDITION_DATE = "last_edition_date";

  private static final String MAGAZINES = "magazines";

  /**
   * Joins a directory and a relative name, e.g. /data/mag and p1.html give /data/mag/p1.html.
   */
  private static final String PATH = "%s/%s";

  private static final String DOWNLOAD_URL = "download_url";

  /**
   * Returns null when the text isn't an object or when any page fails, because the catch discards
   * the partly built magazine. Without a pages key, the magazine has no page list set.
   */
  public static LocalMagazine parseMetaJson(String jsonDirPath, String metaJson) {
    LocalMagazine magazine = null;
    try {
      JSONObject jObj = new JSONObject(metaJson);

      magazine = new LocalMagazine();
      magazine.setEditionTitle(jObj.optString(EDITION_TITLE));
      magazine.setDRMVersion(jObj.optString(DRM_VERSION));
      magazine.setEditionNumber(jObj.optInt(EDITION_NUMBER));
      magazine.setTitle(jObj.optString(MAGAZINE_NAME));
      magazine.setPublicationDate(jObj.optString(PUBLICATION_DATE));
      magazine.setEditionYear(jObj.optInt(MAGAZINE_YEAR));

      if (jObj.has(PAGES)) {
        // The pages value is read as text and parsed again as an array, so it may be either an
        // array or a string holding array text.
        JSONArray pages = new JSONArray(jObj.getString(PAGES));
        List<MagazinePage> pageList = new ArrayList<MagazinePage>();

        for (int pageIndex = 0; pageIndex < pages.length(); pageIndex++) {
          MagazinePage page = new MagazinePage();

          String msgJsonStr = pages.optString(pageIndex);
          JSONObject pageJObj = new JSONObject(msgJsonStr);
          // getString throws when a page has no content key, which drops the whole magazine. An
          // empty value only leaves that page's content path unset.
          String contentPath = pageJObj.getString(CONTENT);

          if (!TextUtils.isEmpty(contentPath)) {
            page.setContentPath(String.format(PATH, jsonDirPath, contentPath));
          }

          String coverImagePath = pageJObj.optString(IMAGE);
          // The image path is always built. A missing image key gives an empty name, so /data/mag
          // becomes /data/mag/.
          page.setImagePath(String.format(PATH, jsonDirPath, coverImagePath));

          pageList.add(page);
        }

        magazine.setPages(pageList);
      }
    } catch (JSONException e) {
      magazine = null;
      e.printStackTrace();
    }

    return magazine;
  }

  /**
   * Reads the store catalogue: id, name, magazine_cover as the cover URL and last_edition_date as
   * the publication date. Returns null when there is no magazines key or the text can't be parsed.
   * A failure partway returns the entries read so far.
   */
  public static List<Magazine> getMagazineStoreList(String metaJson) {
    List<Magazine> magazineList = null;
    try {
      JSONObject jObj = new JSONObject(metaJson);

      if (jObj.has(MAGAZINES)) {
        JSONArray magazinesJson = jObj.getJSONArray(MAGAZINES);
        magazineList = new ArrayList<Magazine>();

        for (int pageIndex = 0; pageIndex < magazinesJson.length(); pageIndex++) {
          Magazine magazine = new Magazine();

          String msgJsonStr = magazinesJson.optString(pageIndex);
          JSONObject magazineJsonObj = new JSONObject(msgJsonStr);
          magazine.setId(magazineJsonObj.optInt(MAGAZINE_ID));
          magazine.setTitle(magazineJsonObj.optString(MAGAZINE_NAME));
          magazine.setCoverImageURL(magazineJsonObj.optString(MAGAZINE_COVER));
          magazine.setPublicationDate(magazineJsonObj.optString(LAST_EDITION_DATE));

          magazineList.add(magazine);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return magazineList;
  }

  /**
   * Unlike getMagazineStoreList, any exception here returns null with no partial list. The edition
   * fields come from per-edition keys such as cover_image and publication_date.
   */
  public static List<Magazine> getMagazineEditionsList(String metaJson) {
    try {
      JSONObject jObj = new JSONObject(metaJson);

      if (jObj.has(MAGAZINES)) {
        JSONArray magazinesJson = new JSONArray(jObj.getString(MAGAZINES));
        List<Magazine> editionsList = new ArrayList<Magazine>();

        for (int pageIndex = 0; pageIndex < magazinesJson.length(); pageIndex++) {
          Magazine magazine = new Magazine();

          String msgJsonStr = magazinesJson.optString(pageIndex);
          JSONObject magazineJson = new JSONObject(msgJsonStr);
          magazine.setId(magazineJson.optInt(MAGAZINE_ID));
          magazine.setEditionTitle(magazineJson.optString(EDITION_TITLE));
          magazine.setCoverImageURL(magazineJson.optString(COVER_IMAGE));
          magazine.setDRMVersion(magazineJson.optString(DRM_VERSION));
          magazine.setEditionNumber(magazineJson.optInt(EDITION_NUMBER));
          magazine.setTitle(magazineJson.optString(MAGAZINE_NAME));
          magazine.setPublicationDate(magazineJson.optString(PUBLICATION_DATE));
          magazine.setEditionYear(magazineJson.optInt(MAGAZINE_YEAR));

          editionsList.add(magazine);
        }

        return editionsList;
      }
    } catch (Exception e) {
    }
    return null;
  }


  /**
   * Null only when the text can't be parsed as an object. Absent fields default to 0 or an empty
   * string.
   */
  public static LocalMagazine getMyMagazineFromJSON(String magazineJsonStr, String owner) {
    LocalMagazine localMagazine = null;
    try {
      JSONObject magazineJson = new JSONObject(magazineJsonStr);
      localMagazine = new LocalMagazine();
      localMagazine.setId(magazineJson.optInt(MAGAZINE_ID));
      localMagazine.setOwner(owner);
      localMagazine.setTitle(magazineJson.optString(MAGAZINE_NAME));
      localMagazine.setEditionYear(magazineJson.optInt(MAGAZINE_YEAR));
      localMagazine.setEditionTitle(magazineJson.optString(EDITION_TITLE));
      localMagazine.setEditionNumber(magazineJson.optInt(EDITION_NUMBER));
      localMagazine.setCoverImageURL(magazineJson.optString(COVER_IMAGE));
    } catch (Exception e) {
    }
    return localMagazine;
  }

  /**
   * Returns the file's text exactly as FileUtil reads it, with no parsing.
   */
  public static String getContentDescriptor(String jsonFilePath) {
    return FileUtil.readTextFile(jsonFilePath);
  }


}

/*
 * Stand-in for com.tencent.mmkv.MMKV, written for this project. The served library's native part
 * loads only on Android devices, so this keeps each store's strings in one plain JSON file,
 * <files dir>/mmkv/<store id>, and has only the members the widget calls. The crypt key is not
 * applied: the file is not encrypted.
 */
package com.tencent.mmkv;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MMKV {
  public static final int SINGLE_PROCESS_MODE = 1;

  private static File rootDir;

  private final File file;

  private MMKV(File file) {
    this.file = file;
  }

  /** Sets the folder of the stores under the app's files dir and returns its path. */
  public static String initialize(Context context) {
    rootDir = new File(context.getFilesDir(), "mmkv");
    return rootDir.getAbsolutePath();
  }

  /** Opens the store with the given id; initialize must have run first. */
  public static MMKV mmkvWithID(String mmapID, int mode, String cryptKey) {
    if (rootDir == null) {
      throw new IllegalStateException("You should Call MMKV.initialize() first.");
    }
    // The mode argument is ignored in this stub, unlike MMKV, where MULTI_PROCESS_MODE adds
    // locking across processes, so every store opened here acts as single-process.
    return new MMKV(new File(rootDir, mmapID));
  }

  /** The string stored under key, or defaultValue when the store or the key is missing. */
  public String getString(String key, String defaultValue) {
    try {
      JSONObject values = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      return values.has(key) ? values.getString(key) : defaultValue;
    } catch (IOException | JSONException e) {
      return defaultValue;
    }
  }
}

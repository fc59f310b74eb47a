/*
 * Saves bitmaps as JPEG files in a named folder under the public Downloads directory, reads and
 * writes cached bitmaps at caller-given paths, and manages a "temp" subfolder that holds video
 * files. Every album-based method resolves its folder through getExternalStoragePublicDir, which
 * yields Downloads/<albumName>, and names new files as prefix, an underscore, an 8-digit date, an
 * underscore, a 6-digit time and an extension. The photo and snapshot writers report the saved
 * path through an ExternalStorageCallback, which must be set with setExternalStorageCallback
 * before the write to be notified. getFileList and renameFile return the path as a string instead.
 */
package tw.com.ralmefen.bncblegateway.ExternalStorage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class ExternalStorage {
    /**
     * fail() is called only when a photo write fails.
     */
    public interface ExternalStorageCallback {
        void getFilePath(String path);

        void fail();
    }

    /**
     * Optional listener. Every use checks it for null, so writes also work when no callback was
     * set.
     */
    private ExternalStorageCallback externalStorageCallback;

    public void setExternalStorageCallback(ExternalStorageCallback fileWriteCallback) {
        externalStorageCallback = fileWriteCallback;
    }

    ////////////////  Start to write photo to storage
    public void startWriteExternal(Bitmap editPhotoMap, String prefix, String tag) {
        // Writes only when storage is mounted read-write. In any other state nothing is written
        // and neither callback method runs.
        if (isExternalStorageWritable()) {
            startPhotoWrite(editPhotoMap, prefix, tag);
        } else if (isExternalStorageReadable()) {

        }
    }

    ///////////Claim writable for SD card
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    ///////////Claim Readable for SD card
    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Accepts a read-only mount as well as a read-write one.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public File getExternalStoragePublicDir(String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), albumName);
        // The album folder is created only when Downloads itself exists. Otherwise the same path
        // is returned without being created, so later writes into it can fail.
        if (Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).exists()) {
            file = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), albumName);
            if (!file.exists()) {
                // mkdir creates only the last level, and its result is ignored; callers find out
                // through a failed write.
                file.mkdir();
            }
            return file;
        }
        file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), albumName);
        return file;
    }

    private void startPhotoWrite(Bitmap bitmap, String prefix, String albumName) {
        File pictureFile = getExternalStoragePublicDir(albumName);
        // The name has one-second resolution, so a second write with the same prefix and album in
        // the same second opens the same file and replaces it.
        String photoFileName = prefix + "_" + DateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance().getTime()).toString() + ".jpg";
        File file = new File(pictureFile.getPath(), photoFileName);
        try (FileOutputStream fOut = new FileOutputStream(file)) {
            // Quality 100 is the highest JPEG setting. A null bitmap throws here; the exception is
            // caught below and reported through fail().
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            // The path is reported only once the file is written; a failed write calls fail().
            if (externalStorageCallback != null) {
                externalStorageCallback.getFilePath(file.getPath());
            }
        } catch (Exception e) {
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************photo write error******************");
            e.printStackTrace();
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************photo write error******************");
            if (externalStorageCallback != null) {
                externalStorageCallback.fail();
            }
        }
    }

    /////////////////////////////Start to draw snapshot	
    public void startSnapshotWrite(Bitmap scanedBitMap, String prefix, String albumName) {
        // The bitmap is compressed into memory first, and the bytes are then copied to the file in
        // 1024-byte chunks. Compression runs outside the try, so a null bitmap throws out of this
        // method.
        ByteArrayOutputStream byteOutPutStream = new ByteArrayOutputStream();
        scanedBitMap.compress(Bitmap.CompressFormat.JPEG, 100, byteOutPutStream);
        final byte[] byteInputStream = byteOutPutStream.toByteArray();
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(byteInputStream);
        File pictureFile = getExternalStoragePublicDir(albumName);
        String photoFileName = prefix + "_" + DateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance().getTime()).toString() + ".jpg";
        File file = new File(pictureFile.getPath(), photoFileName);
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            int read = 0;
            byte[] bytes = new byte[1024];
            // A ByteArrayInputStream returns -1 only at the end, so the loop stops once every byte
            // is copied.
            while ((read = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, read);
            }
            inputStream.close();
            outputStream.close();
            // As in startPhotoWrite(), the path is reported only after both streams close without
            // error.
            if (externalStorageCallback != null) {
                externalStorageCallback.getFilePath(file.getPath());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public boolean checkCacheFileExist(String pathName, String fileName) {
        File file = new File(pathName, fileName);
        // Also true when the path names a directory, because only existence is checked.
        if (file.exists())
            return true;
        return false;
    }

    public void startCacheWrite(Bitmap bitmap, String pathName, String fileName) {
        // The path is caller-given and is not tied to an album. No callback is invoked on success
        // or failure.
        File file = new File(pathName, fileName);
        try (FileOutputStream fOut = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************photo write error******************");
            e.printStackTrace();
            // Removes the partly written file, so checkCacheFileExist does not report a broken
            // cache entry as present.
            file.delete();
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************photo write error******************");
        }
    }

    public Bitmap getCacheFile(String pathName, String fileName) {
        File file = new File(pathName, fileName);
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
        // callers must handle null.
        return BitmapFactory.decodeFile(file.getPath());
    }

    //////////////////////////////////////////////////////////////////取得該檔案之路徑
    public File getAppTempPath(String albumName) {
        File appTempPath = getExternalStoragePublicDir(albumName);
        // Gives Downloads/<albumName>/temp. mkdir fails when the album folder itself is missing.
        File file = new File(appTempPath.getPath() + "/temp");
        if (!file.exists()) {
            file.mkdir();
        }
        ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "getFilePath file path: " + file.getPath());
        return file;
    }

    public void clearTempFolder() {
        // Targets Downloads/temp/temp, which is the folder that getAppTempPath("temp") returns,
        // not the temp folder of any other album.
        File temp = getExternalStoragePublicDir("temp");
        File deleteTemp = new File(temp + "/temp");
        Log.d("tttt", "clearTempFolder:11111111 " + deleteTemp.getPath());
        // listFiles is called only after this check, because it returns null for a path that does
        // not exist.
        if (!deleteTemp.exists()) return;
        Log.d("tttt", "clearTempFolder:222222 " + deleteTemp.listFiles().length);

        for (File child : deleteTemp.listFiles())
            deleteRecursive(child);
    }
    /**
     * Deletes children before their parent, since File.delete removes a directory only when it is
     * empty.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }
    /**
     * Takes the first entry whose name contains "avi" anywhere, not only as an extension.
     * listFiles() order is unspecified, so with several matches the choice is arbitrary. Returns
     * the literal text "null" if no file is found or the rename fails.
     */
    public String getFileList(String albumName, String prefix) {
        String returnFile = "null";
        File appTempPath = getExternalStoragePublicDir(albumName);
        FilenameFilter myFileNames = new FilenameFilter() {
            private String[] filter = {"avi"};

            @Override
            public boolean accept(File dir, String name) {
                for (int i = 0; i < filter.length; i++) {
                    if (name.indexOf(filter[i]) != -1) {
                        return true;
                    }
                }
                return false;
            }
        };
        try {
            File fileList = new File(appTempPath.getPath() + "/temp/");
            // listFiles returns null when the temp folder is missing, and file[0] throws when
            // nothing matches; both are caught below and leave "null" as the result.
            File file[] = fileList.listFiles(myFileNames);
            for (int i = 0; i < file.length; i++) {
            }
            String photoFileName = prefix + "_" + DateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance().getTime()).toString() + ".avi";
            File newFile = new File(appTempPath.getPath() + "/temp/" + photoFileName);
            // The rename keeps the file in the same temp folder and gives it a timestamped .avi
            // name.
            if (file[0].renameTo(newFile)) {
                returnFile = newFile.getPath();
            }
            // After a successful rename the old path no longer exists, so this removes nothing;
            // after a failed rename it removes the source.
            file[0].delete();
        } catch (Exception e) {
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************get file list error******************");
            e.printStackTrace();
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************get file list error******************");
        }
        return returnFile;
    }

    /**
     * Copies rather than moves, so the temp file stays where it is. Returns the literal text
     * "null" if anything fails, including a missing source or an incomplete copy.
     */
    public String renameFile(String tempPath,String albumName, String prefix) {
        String returnFile = "null";

        try {
            Log.d("tttt", "原始temp MP4: " + tempPath);
            File fileList = new File(tempPath);

            String photoFileName = prefix + "_" + DateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance().getTime()).toString() + ".mp4";
            // The copy target is the album folder itself, Downloads/<albumName>, not its temp
            // subfolder.
            File newFile = new File(getExternalStoragePublicDir(albumName).getPath() + "/" + photoFileName);
            returnFile= newFile.getPath();

            Log.d("tttt", " 輸出 的檔案地址MP4   returnFile: " + returnFile +"   "+newFile);
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "getFileList renameTo file: " + returnFile);
            // copy() catches its own exceptions, so the result is checked by comparing lengths.
            ExternalStorage.copy(fileList, newFile);
            if (!fileList.isFile() || newFile.length() != fileList.length()) {
                throw new IOException("copy incomplete: " + returnFile);
            }
            Log.d("tttt", "把MP4 copy至新資料夾成功 " + returnFile);
        } catch (Exception e) {
            // returnFile was already set to the target path above, so it must be reset here for
            // callers to see the failure.
            returnFile = "null";
            Log.d("tttt", "把MP4 copy至新資料夾失敗 " + e);
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************get file list error******************");
            e.printStackTrace();
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************get file list error******************");
        }
        return returnFile;
    }

    /**
     * Copies in 1024-byte chunks and overwrites dst if it exists. Errors are only printed, so a
     * missing or partial dst is the only sign of failure.
     */
    public static void copy(File src, File dst) {
        try {
            try (InputStream in = new FileInputStream(src)) {
                try (OutputStream out = new FileOutputStream(dst)) {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteFileList(String albumName) {
        File appTempPath = getExternalStoragePublicDir(albumName);
        FilenameFilter myFileNames = new FilenameFilter() {
            private String[] filter = {"avi"};

            @Override
            public boolean accept(File dir, String name) {
                for (int i = 0; i < filter.length; i++) {
                    if (name.indexOf(filter[i]) != -1) {
                        return true;
                    }
                }
                return false;
            }
        };
        try {
            File fileList = new File(appTempPath.getPath() + "/temp/");
            // Uses the same substring filter as getFileList, so any name containing "avi" is
            // deleted.
            File file[] = fileList.listFiles(myFileNames);
            for (int i = 0; i < file.length; i++) {
                file[i].delete();
            }
            // getAppTempPath recreates the folder if it is missing. Deleting it then succeeds only
            // if it is empty, so files that do not match the filter keep it in place.
            File deleteTemp = getAppTempPath(albumName);
            deleteTemp.delete();
        } catch (Exception e) {
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************get file list error******************");
            e.printStackTrace();
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "***********************get file list error******************");
        }

    }

    public void deleteFile(String tmpFile) {
        try {
            File delFile = new File(tmpFile);
            // File.delete returns false rather than throwing for a missing file. The catch handles
            // a null path, which makes the File constructor throw.
            delFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Resolves local storage paths for downloads and formats numbers for display. Both getRootFile
 * variants build a chain of directories, one level at a time. They use external storage when it is
 * mounted and the data directory otherwise. getApkFile and getZipFile place a file named after the
 * URL's last segment inside those folders. getProgress and formetSize turn counts into a percent
 * and a size label.
 */
package com.selsaro.ling2dworld.util;

import android.annotation.SuppressLint;
import android.os.Environment;

import com.selsaro.ling2dworld.model.BaseModel;
import com.selsaro.ling2dworld.model.FileModel;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class CommonUtil {

    /***** 通过URL获取文件名 *****/
    public static String getNameByUrl(String url) {
        int beginIndex = url.lastIndexOf("/");
        if (beginIndex != -1) {
            return url.substring(beginIndex + 1);
        }
        return url;
    }
    
    /**
     * 通过传进来的文件列表获取存储的路径
     */
    public static File getRootFile(List<FileModel> listFile) {
        // Fixed arrays of 10 slots, so the list may hold at most 10 names before indexing past the
        // end.
        String mFile[] = new String[10];
        String mSdFilePath[] = new String[10];
        String mMeFilePath[] = new String[10];
        for (int i = 0; i < listFile.size(); i++) {
            mFile[i] = listFile.get(i).name;
            // Each path extends the previous one: for ["Android", "obb"] the external paths are
            // <ext>/Android/ then <ext>/Android/obb/, each with a trailing separator.
            if (i == 0) {
                mSdFilePath[i] = Environment.getExternalStorageDirectory() + File.separator + mFile[i] + File.separator;
                mMeFilePath[i] = Environment.getDataDirectory() + File.separator + mFile[i] + File.separator;
            } else {
                mSdFilePath[i] = mSdFilePath[i - 1] + mFile[i] + File.separator;
                mMeFilePath[i] = mMeFilePath[i - 1] + mFile[i] + File.separator;
            }
        }
        File mMeFinalFile = null;
        // An empty list skips all creation, and the method returns null.
        if (listFile.size() == 0) {
        } else {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // Levels are created shallowest first because mkdir makes only one level and fails
                // if the parent is missing. A plain file standing where a level belongs is deleted
                // and replaced by a directory.
                for (int i = 0; i < listFile.size(); i++) {
                    mMeFinalFile = new File(mSdFilePath[i]);
                    if (!mMeFinalFile.exists()) {
                        mMeFinalFile.mkdir();
                    } else {
                        if (!mMeFinalFile.isDirectory()) {
                            mMeFinalFile.delete();
                            mMeFinalFile.mkdir();
                        }
                    }
                }
            } else {
                for (int i = 0; i < listFile.size(); i++) {
                    mMeFinalFile = new File(mMeFilePath[i]);
                    if (!mMeFinalFile.exists()) {
                        mMeFinalFile.mkdir();
                    } else {
                        if (!mMeFinalFile.isDirectory()) {
                            mMeFinalFile.delete();
                            mMeFinalFile.mkdir();
                        }
                    }
                }
            }
        }
        // After the loop this holds the deepest level, the one named by the list's last entry.
        return mMeFinalFile;
    }
    
    /**
     * Ensures selsaro/ling2dworld exists, then removes two leftover package files at the storage
     * root; both steps run on every call.
     */
    public static File getRootFile() {
        File dirFirstFile = null, dirSecondFile = null;
        final String FirstFolder = "selsaro";
        final String SecondFolder = "ling2dworld";
        final String SD_FIRST_PATH = Environment.getExternalStorageDirectory() + File.separator + FirstFolder + File.separator;
        final String SD_Second_PATH = SD_FIRST_PATH + SecondFolder + File.separator;
        final String ME_FIRST_PATH = Environment.getDataDirectory() + File.separator + FirstFolder + File.separator;
        final String ME_Second_PATH = ME_FIRST_PATH + SecondFolder + File.separator;
        // 如果存在SD卡则存到SD卡中，否则存到手机内存中
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Two levels, parent first, since mkdir creates one directory at a time.
            dirFirstFile = new File(SD_FIRST_PATH);
            if (!dirFirstFile.exists()) { // 判断文件目录是否存在
                dirFirstFile.mkdir();
            } else {
                if (!dirFirstFile.isDirectory()) {
                    dirFirstFile.delete();
                    dirFirstFile.mkdir();
                }
            }
            dirSecondFile = new File(SD_Second_PATH);
            if (!dirSecondFile.exists()) { // 判断文件目录是否存在
                dirSecondFile.mkdir();
            } else {
                if (!dirSecondFile.isDirectory()) {
                    dirSecondFile.delete();
                    dirSecondFile.mkdir();
                }
            }
        } else {
            // On the data directory, an existing plain file at the first level is kept as it is;
            // only the second level is replaced when it is not a directory.
            dirFirstFile = new File(ME_FIRST_PATH);
            if (!dirFirstFile.exists()) { // 判断文件目录是否存在
                dirFirstFile.mkdir();
            } else {
                if (dirFirstFile.isFile()) {
                } else {
                    if (dirFirstFile.isDirectory()) {
                    } else {
                        dirFirstFile.mkdir();
                    }
                }
            }
            dirSecondFile = new File(ME_Second_PATH);
            if (!dirSecondFile.exists()) { // 判断文件目录是否存在
                dirSecondFile.mkdir();
            } else {
                if (!dirSecondFile.isDirectory()) {
                    dirSecondFile.delete();
                    dirSecondFile.mkdir();
                }
            }
        }
        // 删除存储根目录下残留的安装包
        String SD_FIRST_NAME, ME_FIRST_NAME;
        // The mount state is checked again, so both file names point at the same root chosen for
        // the folders above.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	SD_FIRST_NAME = Environment.getExternalStorageDirectory() + "/VRMK.apk";
        	ME_FIRST_NAME = Environment.getExternalStorageDirectory() + "/lingcinema.apk";
        }else{
        	SD_FIRST_NAME = Environment.getDataDirectory() + "/VRMK.apk";
        	ME_FIRST_NAME = Environment.getDataDirectory() + "/lingcinema.apk";
        }
        File SD_FIRST_FILE = new File(SD_FIRST_NAME);
        File ME_FIRST_FILE = new File(ME_FIRST_NAME);
        // A missing file is skipped; the result of delete is not checked.
        if (SD_FIRST_FILE.exists()){
        	SD_FIRST_FILE.delete();
        }
        if (ME_FIRST_FILE.exists()){
        	ME_FIRST_FILE.delete();
        }
        // Returns the selsaro/ling2dworld directory.
        return dirSecondFile;
    }
    
    public static File getApkFile(BaseModel model) {
        // Calls getRootFile(), so each lookup also recreates the folders and deletes the leftover
        // packages; the file name comes from getNameByUrl.
        File dirFile = new File(getRootFile(), getNameByUrl(model.download_url));
        // An empty placeholder file is created if absent; an IOException is only printed, and the
        // File is returned anyway.
        if (!dirFile.exists()) {
            try {
                dirFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dirFile;
    }
    
    public static File getZipFile(BaseModel model) {
        // Passes ["Android", "obb"], so the file lands in <root>/Android/obb/, where root is
        // external storage if mounted, else the data directory.
        List<FileModel> mFileLists = new ArrayList<FileModel>();
        FileModel fm1 = new FileModel();
        fm1.name = "Android";
        FileModel fm2 = new FileModel();
        fm2.name = "obb";
        mFileLists.add(fm1);
        mFileLists.add(fm2);
        File dirFile = new File(getRootFile(mFileLists), getNameByUrl(model.download_url));
        if (!dirFile.exists()) {
            try {
                dirFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dirFile;
    }
    
    public static int getProgress(int currentNum, int totalNum) {
        // Converting to float first avoids integer division: 1 of 3 gives 33.33, truncated to 33.
        // A totalNum of 0 gives Integer.MAX_VALUE for a positive currentNum and 0 when both are 0.
        float cn = currentNum;
        float tn = totalNum;
        float value = cn / tn * 100;
        return (int) value;
    }
    
    public static String formetSize(long size) {
        // "0" is returned only if formatting throws.
        String retSize = "0";
        try {
            // Pattern "#" prints no decimals and rounds half-even: 1536 bytes is 1.5K and prints
            // "2K", and 1048575 bytes prints "1024K" because it sits just under the 1M bound.
            DecimalFormat df = new DecimalFormat("#");
            if (size < 1024) {
                retSize = df.format((double) size) + "B";
            } else if (size < 1024 * 1024) {
                retSize = df.format((double) size / 1024) + "K";
            } else if (size < 1024 * 1024 * 1024) {
                retSize = df.format((double) size / (1024 * 1024)) + "M";
            } else {
                // The 1024*1024*1024 bound still fits in an int; anything at or above it stays in
                // G, so 2 TiB prints "2048G".
                retSize = df.format((double) size / (1024 * 1024 * 1024)) + "G";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retSize;
    }
}

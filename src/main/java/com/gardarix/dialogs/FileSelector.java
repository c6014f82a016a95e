/*
 * Builds and runs a themed file browser dialog. The constructor sets up the views for SAVE or
 * LOAD, and prepareFilesList, makeList and onItemSelect keep currentLocation and the shown list in
 * step as the user walks through folders. The Save/Load button takes the name from the editable
 * field when saving or from the label filled by a tap when loading, checks the file, and passes
 * the path to the listener before closing. FileData orders the rows, FileListAdapter and
 * TextViewWithImage draw them with icons, and accept and withFilter apply the extension filter.
 */
package com.gardarix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.gardarix.Common;
import com.gardarix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog for picking a folder and file name to save to or load from. It starts in initFolder and
 * lists only files matching fileFilter. The full path, with the filter added as the extension
 * where the name lacks it, goes to OnHandleFileListener.
 */
public class FileSelector {

    /**
     * Used for list rows, toasts and the nested alert dialogs.
     */
    private final Context context;

    private final String fileFilter;

    /**
     * Folder whose contents are listed; changed by tapping a folder or the "../" row, and the base
     * of every path built.
     */
    private File currentLocation;
    private final Dialog dialog;
    private ListView fileListView;
    private final OnHandleFileListener onHandleFileListener;

    private final static String FILTER_ALLOW_ALL = "*.*";

    /**
     * Starting folder; on Android 10 and later the "../" row is offered only inside paths that
     * contain it.
     */
    private final String defaultLocation;

    public enum FileOperation {SAVE, LOAD}

    public interface OnHandleFileListener {
        void handleFile (String filePath, Context context);
    }

    public FileSelector(@NonNull Context context, @NonNull FileOperation operation,
                           @NonNull OnHandleFileListener listener, @NonNull String initFolder,
                           @NonNull String initFileName, @NonNull String fileFilter) {

        this.context = context;

        onHandleFileListener = listener;

        this.fileFilter = fileFilter;

        defaultLocation = initFolder;
        currentLocation = new File(defaultLocation);

        dialog = new Dialog(new ContextThemeWrapper(context, R.style.MyAlertDialogStyle));

        dialog.setContentView(R.layout.dialog_file_selector);
        dialog.setTitle(currentLocation.getAbsolutePath());

        EditText editText = dialog.findViewById(R.id.eT_fileName);
        editText.setText(initFileName);
        // SAVE shows the editable name field and hides the plain label, and LOAD does the reverse,
        // so a name can only be typed when saving.
        editText.setVisibility((operation == FileOperation.SAVE) ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.tV_fileName).setVisibility((operation == FileOperation.SAVE) ? View.GONE : View.VISIBLE);

        ((TextView)dialog.findViewById(R.id.enterFileName)).setText(
                context.getString((operation == FileOperation.SAVE) ? R.string.enterFileName : R.string.fileName));

        //Prepare list of files/folders
        prepareFilesList();
        setSaveLoadButton(operation);
        setNewFolderButton(operation);
        setCancelButton();
    }

    private void prepareFilesList() {
        fileListView = (ListView)dialog.findViewById(R.id.fileList);
        fileListView.setOnItemClickListener((fileListView, view, position, id) -> {
                    // The id is the row's file type from FileListAdapter.getItemId, so 0 marks the
                    // "../" row; tapping it moves to the parent folder and rebuilds the list.
                    if (id == 0 /*"/.."*/) {
                        String parent = currentLocation.getParent();
                        if (parent != null) {
                            currentLocation = new File(parent);
                            makeList(currentLocation, fileFilter);
                        } else {
                            // With no parent there is nowhere to go up to, so the row is handled
                            // like any other selection.
                            onItemSelect(fileListView, position);
                        }
                    } else {
                        onItemSelect(fileListView, position);
                    }
                });
        makeList(currentLocation, fileFilter);
    }

    private void makeList(File currentLocation, String fileFilter) {
        ArrayList<FileData> fileDataArray = new ArrayList<>();

        String parent = currentLocation.getParent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //No access to parent folders, limited to a default location
            if (parent != null && (currentLocation.getAbsolutePath().contains(this.defaultLocation))) {
                fileDataArray.add(new FileData("../", 0));
            }
        } else {
            if (parent != null) {
                fileDataArray.add(new FileData("../", 0));
            }
        }

        // listFiles returns null when the folder cannot be listed; the list then holds at most the
        // "../" row.
        File[] files = currentLocation.listFiles ();
        if (files != null) {
            ArrayList<FileData> folders = new ArrayList<>();

            for (File file : files) {
                if (accept(file, fileFilter)) {
                    boolean isFolder = file.isDirectory();
                    String fileName = file.getName();
                    int fileType = isFolder ? FileData.DIRECTORY : FileData.FILE;
                    // Files whose last extension is the filter are listed without it, e.g.
                    // "trip.csv" shows as "trip"; withFilter appends it again to build the path.
                    if (!isFolder) {
                        int i = fileName.lastIndexOf('.');
                        if (i != -1 && fileName.substring(i).equals(fileFilter)) {
                            fileName = fileName.substring(0, i);
                        }
                    }

                    folders.add (new FileData(fileName, fileType));
                }
            }

            fileDataArray.addAll (folders);

            // compareTo sorts by type first, so "../" comes first, then folders, then files, each
            // group in String order with upper case before lower case, e.g. "../", "Logs", "old",
            // "a", "b".
            Collections.sort (fileDataArray);
        }

        if (fileListView != null) {
            // A new adapter replaces the old one on every rebuild.
            fileListView.setAdapter(new FileListAdapter(context, fileDataArray));
        }
    }

    private void onItemSelect(AdapterView<?> l/*adapterView*/, int position){

        String fileName = ((FileData)l.getItemAtPosition(position)).getFileName();
        String path = currentLocation.getAbsolutePath() + File.separator + fileName;
        File sel;
        // File rows show the name without the filter extension, so withFilter adds it back; folder
        // names are used unchanged.
        if (((FileData)l.getItemAtPosition(position)).getFileType() == FileData.FILE) {
            sel = new File(withFilter(path, fileFilter));
        } else {
            sel = new File(path);
        }

        // Check if folder can be read
        if (!sel.canRead()) {
            // Unreadable entries only raise a toast. A readable folder becomes the current
            // location, and a readable file fills both name views, so the Save/Load button finds
            // the name in either mode.
            Common.showToast(context, R.string.accessDenied, Toast.LENGTH_LONG);
        } else if (sel.isDirectory()) {
            currentLocation = sel;
            makeList(currentLocation, fileFilter);
        } else if (sel.isFile()) {
            EditText editText = dialog.findViewById(R.id.eT_fileName);
            // This is the name as listed, without the extension; the Save/Load button adds it back
            // through withFilter.
            editText.setText(fileName);
            TextView tV_fileName = dialog.findViewById(R.id.tV_fileName);
            tV_fileName.setText(fileName);
        }
    }

    private void setSaveLoadButton(FileOperation operation) {
        Button button = dialog.findViewById(R.id.fileSaveLoad);

        switch (operation) {
            case SAVE:
                button.setText(R.string.default_buttonSave);
                break;
            case LOAD:
                button.setText(R.string.default_buttonLoad);
                break;
            default:
                break;
        }

        // The anonymous listener gets its operation, owner, context and filter through
        // setFilePath, which returns the listener itself so it can be passed straight to
        // setOnClickListener.
        button.setOnClickListener(new View.OnClickListener() {
            private FileOperation mOperation;
            private FileSelector mFileSelector;
            private Context mContext;
            private String mFilter;

            View.OnClickListener setFilePath(FileOperation operation, FileSelector fileSelector, Context context,
                                             String filter) {
                mOperation = operation;
                mFileSelector = fileSelector;
                mContext = context;
                mFilter = filter;
                return this;
            }

            @Override
            public void onClick(View v) {
                String fileName = mFileSelector.getSelectedFileName(mOperation);
                if (checkFileName(fileName)) {
                    String dirPath = mFileSelector.getCurrentLocation().getAbsolutePath();
                    String path = withFilter(dirPath + File.separator + fileName, mFilter);
                    File file = new File(path);

                    // 0 means no problem, since the error codes are string resource ids. SAVE
                    // fails only on an existing file that cannot be written, so a new name passes,
                    // while LOAD needs the file to exist and be readable.
                    int error = 0;
                    switch (mOperation){
                        case SAVE:
                            if (file.exists() && !file.canWrite()) {
                                error = R.string.cannotSaveFileMessage;
                            }
                            break;
                        case LOAD:
                            if (!file.exists()) {
                                error = R.string.missingFile;
                            } else if (!file.canRead()) {
                                error = R.string.accessDenied;
                            }
                            break;
                    }

                    if(error != 0) {
                        Common.showToast(mContext, error, Toast.LENGTH_LONG);
                    } else {
                        // The listener gets the full path with extension; for example folder
                        // "/x/docs", name "trip" and filter ".csv" give "/x/docs/trip.csv". The
                        // dialog closes only after the listener returns.
                        mFileSelector.onHandleFileListener.handleFile(path, context);
                        mFileSelector.dismiss();
                    }
                }
            }

            // An empty name opens a message box and stops the save or load; any other text,
            // including only spaces, is accepted.
            boolean checkFileName(String fileName) {
                if (fileName.length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(mContext, R.style.MyAlertDialogStyle));
                    builder.setMessage(R.string.fileNameFirstMessage)
                            .setNeutralButton(android.R.string.ok, null)
                            .show();

                    return false;
                } else {
                    return true;
                }
            }
        }.setFilePath(operation, this, context, fileFilter));
    }

    private void setNewFolderButton(FileOperation operation) {
        Button button = dialog.findViewById(R.id.newFolder);

        View.OnClickListener openNewFolderDialog = v -> openNewFolderDialog();

        // Only SAVE shows the new-folder button; for LOAD it is hidden and gets no listener.
        switch (operation) {
            case SAVE:
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(openNewFolderDialog);
                break;
            case LOAD:
                button.setVisibility(View.GONE);
                break;
        }
    }

    private void openNewFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.MyAlertDialogStyle));
        builder.setTitle(R.string.newFolderButtonText);
        builder.setMessage(R.string.newFolderDialogMessage);

        final EditText input = new EditText(context);
        builder.setView(input);

        builder.setPositiveButton(R.string.createButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The folder is created under the typed name in the current location;
                        // mkdir returns false, giving the error toast, for example when a folder
                        // of that name already exists. The list is rebuilt either way.
                        File folder = new File(currentLocation.getAbsolutePath() + File.separator +
                                               input.getText().toString());

                        if (folder.mkdir()) {
                            Common.showToast(context, R.string.folderCreationOk, Toast.LENGTH_LONG);
                        } else {
                            Common.showToast(context, R.string.folderCreationError, Toast.LENGTH_LONG);
                        }

                        //update files list
                        makeList(currentLocation, fileFilter);
                    }
                });

        builder.show();
    }

    private void setCancelButton() {
        Button button = dialog.findViewById(R.id.fileCancel);
        button.setOnClickListener(v -> { dialog.cancel(); });
    }

    private String getSelectedFileName(FileOperation operation) {
        // LOAD reads the label, which only holds a name after a file row has been tapped in
        // onItemSelect.
        if (operation == FileOperation.SAVE) {
            return ((EditText)dialog.findViewById(R.id.eT_fileName)).getText().toString();
        } else {
            return ((TextView)dialog.findViewById(R.id.tV_fileName)).getText().toString();
        }
    }

    private File getCurrentLocation() {
        return currentLocation;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Adds the filter as the extension, unless it allows all files or the name already ends with
     * it in any case, as a listed "LOG.CSV" does with ".csv".
     */
    private static String withFilter(String path, String filter) {
        // For example "/x/trip" with ".csv" becomes "/x/trip.csv", "/x/trip.csv" stays as it is,
        // and with "*.*" nothing is ever added.
        return filter.equals(FILTER_ALLOW_ALL) || path.toLowerCase().endsWith(filter) ? path : path + filter;
    }

    private boolean accept(File file, String filter) {
        String extension;
        int i;

        //"*.*" allows all files
        if (filter.compareTo(FILTER_ALLOW_ALL) == 0) {
            return true;
        }

        if (file.isDirectory()) {
            // Allow directorys
            return true;
        }

        // Only the text after the last dot counts, so "log.csv.bak" is checked as ".bak".
        i = file.getName().lastIndexOf('.');

        if (i == -1) {
            //Deny files with no extension
            return false;
        } else {
            extension = file.getName().substring(i);
        }

        //allow files with same extension as filter
        return (extension.toLowerCase().compareTo(filter) == 0);
    }

    /**
     * List row with an icon beside the name; weights 1 and 3 split the width so the icon gets one
     * quarter and the text three quarters.
     */
    public static class TextViewWithImage extends LinearLayout {
        private final ImageView mImage;
        private final TextView mText;

        public TextViewWithImage(Context context) {
            super(context);
            this.setOrientation(HORIZONTAL);

            mImage = new ImageView(context);

            mText = new TextView(context);
            mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.filedialog_text_size));

            LayoutParams param = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
            param.weight = 1.0f;
            param.setMargins(0, 2, 0, 2);
            addView(mImage, param);
            param = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 3.0f);
            param.setMargins(0, 2, 0, 2);
            addView(mText, param);
        }

        public CharSequence getText() {
            return mText.getText();
        }

        public void setImageResource(int resid) {
            // -1 hides the icon instead of loading a drawable; the adapter passes it for unknown
            // type codes.
            if (resid == -1) {
                mImage.setVisibility(View.GONE);
            } else {
                mImage.setImageResource(resid);
            }
        }

        public void setText(String fileName) {
            mText.setText(fileName);
        }
    }

    /**
     * One list row, holding a name and one of the three type codes; because compareTo orders by
     * type first, the code values also fix the group order in the list.
     */
    private static class FileData implements Comparable<FileData> {
        static final int UP_FOLDER = 0;
        static final int DIRECTORY = 1;
        static final int FILE = 2;

        private final String mFileName;
        private final int mFileType;

        private FileData(String fileName, int type) {
            // Any other code is rejected here, so the adapter and click handler only ever see 0, 1
            // or 2.
            if(type != UP_FOLDER && type != DIRECTORY && type != FILE) {
                throw new IllegalArgumentException("Illegal type of file");
            }

            mFileName = fileName;
            mFileType = type;
        }

        String getFileName() { return mFileName; }
        int getFileType() { return mFileType; }

        public int compareTo(FileData fd) {
            if (this.mFileType != fd.mFileType) {
                return this.mFileType - fd.mFileType;
            }

            return this.mFileName.compareTo(fd.mFileName);
        }
    }

    private static class FileListAdapter extends BaseAdapter {
        private final ArrayList<FileData> mFileDataArray;
        private final Context mContext;

        private FileListAdapter(Context context, List<FileData> fileDataArray)
        {
            // The list is cast to ArrayList, so callers must pass one; makeList does.
            mFileDataArray = (ArrayList<FileData>) fileDataArray;
            mContext = context;
        }

        @Override
        public int getCount() {
            return mFileDataArray.size();
        }

        @Override
        public Object getItem(int position) {
            return mFileDataArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the type code instead of the position, which lets the click handler
            // recognise the "../" row by id 0.
            return mFileDataArray.get(position).getFileType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileData currentFileData = mFileDataArray.get(position);

            // A new row view is built on each call, and convertView is not reused.
            TextViewWithImage viewWithImage = new TextViewWithImage(mContext);

            viewWithImage.setText(currentFileData.getFileName());

            int fileType = currentFileData.getFileType();
            switch (fileType) {
                case FileData.UP_FOLDER:
                    viewWithImage.setImageResource(R.drawable.up_folder);
                    break;

                case FileData.DIRECTORY:
                    viewWithImage.setImageResource(R.drawable.folder);
                    break;

                case FileData.FILE:
                    viewWithImage.setImageResource(R.drawable.file);
                    break;
                default:
                    viewWithImage.setImageResource(-1);
            }

            return viewWithImage;
        }
    }
}

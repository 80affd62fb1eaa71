package com.briridor.virtuososdk.command;

import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.database.impl.provider.OutstandingDownloadEnds;
import com.briridor.virtuososdk.database.impl.provider.OutstandingDownloadsRemoved;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;

/**
 * Command that removes all assets, root records, license keys and outstanding download
 * records from the database, and deletes the downloaded media files.
 */
public class DeleteAllCommand extends AbstractCommand {

    /**
     * True selects the switch_delete asset URI instead of the plain delete URI.
     */
    final boolean userSwitch;
    final IInternalSettings settings;

    public DeleteAllCommand(boolean isUserSwitch, IInternalSettings settings)
    {
        super();
        userSwitch = isUserSwitch;
        this.settings = settings;
    }
    
    /**
     * Deletes everything below dir but keeps dir itself. A subdirectory's children are removed
     * first because File.delete() fails on a non-empty directory. A null listing, from a
     * non-directory or an I/O error, silently ends that branch. A failed delete is logged and the
     * loop moves on.
     */
    private void deleteRecursively(File dir) {
        File[] files = dir.listFiles( );
        if(files == null) return;
        for(int i = 0; i < files.length; i++) {
            String path = files[i].getPath( );
            if(files[i].isDirectory( ))
                deleteRecursively(files[i]);
            if(!files[i].delete( ))
                CnCLogger.Log.w("File deletion failed for: " + path);
            else {
                // The level check avoids building the message when INFO logging is off.
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.i("File deletion succeeded for: " + path);
            }
        }
    }

    @Override
    public void execute() {
        
        /*
         *  Delete assets from db. Must do regardless of media file deletion.
         */
        Uri uri = Uri.parse("content://" + mAuthority + ((userSwitch)? "/assets/switch_delete" : "/assets/delete"));
        // A null selection deletes every row behind the URI, and the return value is the deleted
        // row count.
        int deleted = mContext.getContentResolver().delete(uri,
                null,
                null);
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("Removed assets from db: "+deleted);
        
        //clear root records
        deleted = mContext.getContentResolver().delete( RootManifest.RootManifestColumns.CONTENT_URI(mAuthority),
                null,
                null);
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("Removed root records from db: "+deleted);
        
        // remove all license keys
        LicenseManager.getInstance(mContext).removeAllKeys(mContext);
        
        /* clear the outstanding download end and download removed records */
        mContext.getContentResolver().delete(OutstandingDownloadEnds.Columns.CONTENT_URI(mAuthority),
        		null, 
        		null);
        
        mContext.getContentResolver().delete(OutstandingDownloadsRemoved.Columns.CONTENT_URI(mAuthority),
        		null, 
        		null);

        /* if root folder of downloads folder was defined, check whether it exists, 
         * and then recursively delete all files contained by it.
         */
        String mediaRoot = CommonUtil.Directory.getMediaRoot(mContext, settings.getDestinationPath(), settings.destinationPathIsAbsolute());
        // A null or empty media root skips file deletion. The database records are already removed
        // by this point.
        if(!TextUtils.isEmpty(mediaRoot)){
		    File contentRoot = new File(mediaRoot);
		    if(!contentRoot.exists()){
			    CnCLogger.Log.w("File deletion failed for: " + mediaRoot);  
		    }else{
			    if(!contentRoot.isDirectory()){
				    CnCLogger.Log.w("Not the root directory: " + mediaRoot);
			    }else{
					// The media root folder stays in place, and only its contents are removed.
					deleteRecursively(contentRoot);
			    }
		    }
        }
    }
}

/*
 * Maps a job tag to a new job for the android-job library: either upload tag yields an
 * UploadingJob, either download tag a DownloadingJob, and any other tag gets null.
 */
package com.galrinex;

import com.evernote.android.job.Job;

//JobCreator implematation
public class JobCreator implements com.evernote.android.job.JobCreator {

    @Override
    public Job create(String tag) {

        switch (tag) {
            case UploadingJob.IMM_TAG:
            case UploadingJob.DEF_TAG:
                return new UploadingJob();

            case DownloadingJob.TAG:
            case DownloadingJob.IMM_Downloading_TAG:
                return new DownloadingJob();
        }

        return null;
    }
}

package com.galrinex;

import com.evernote.android.job.Job;

//JobCreator implematation
public class JobCreator implements com.evernote.android.job.JobCreator {

    /**
     * Maps a job tag to a new job instance. Any tag not listed returns null.
     */
    @Override
    public Job create(String tag) {

        switch (tag) {
            case "immediately_job_tag":
            case "deferrable_job_tag":
                return new UploadingJob();

            case "downloading_job_tag":
            case "imm_downloading_tag":
                return new DownloadingJob();
        }

        return null;
    }
}

package tech.velvilix.uho.record

/**
 * A recording as tracked on the phone, together with the upload state reported by the server
 * ([uploadedSeqs]/[jobId]/[serverStatus]) and the locally recorded duration.
 */
data class Recording(
    val uploadId: String,
    val title: String,
    val startedAt: Long,
    val durationSec: Int = 0,
    val finalized: Boolean = false,
    val uploadedSeqs: Set<Int> = emptySet(),
    val jobId: Long? = null,
    val uploadedAt: Long? = null,
    val serverStatus: String? = null,
    val lastError: String? = null,
    // Transcript kept on the phone. transcriptJobId is the job the stored transcript belongs to —
    // when it differs from [jobId] the transcript is stale.
    val hasTranscript: Boolean = false,
    val transcriptJobId: Long? = null,
) {
    /**
     * Upload counts as finished once the server has assigned a job id; the server status is not
     * consulted.
     */
    val uploadFinished: Boolean get() = jobId != null
    /**
     * Only rejected when no job was created; a job id with a "failed" status still counts as
     * finished, not rejected.
     */
    val uploadRejected: Boolean get() = jobId == null && serverStatus == "failed"

    /** True when there is no transcript yet or the transcript is from another job. */
    val transcriptIsStale: Boolean get() = !hasTranscript || transcriptJobId != jobId
}

/*
 * Wraps a Maestro job's data hash in typed properties, each read and written under a fixed key
 * from the companion object. Required getters throw RenderJobMissingValueException when their key
 * is absent, while the nullable ones return null. Nullable setters skip null, so assigning null
 * leaves any value stored earlier in place instead of clearing it. Render options are stored as
 * JSON text and converted through RenderOptions on each get and set. No state is kept here: every
 * access goes straight to the wrapped job's data.
 */
package com.valdavio.munch

import com.valdavio.maestro.job.MutableJobInterface
import com.valdavio.render.RenderOptions

/**
 * Typed access to the expected values of the RenderJob data hash.
 * Required values throw [RenderJobMissingValueException] when they are absent.
 */
class RenderJobDataWrapper(private val maestroJob: MutableJobInterface) {
    /**
     * Worker reads this from the incoming job and copies it onto the finalizer child job.
     */
    var renderJobId: Long
        get() {
            return maestroJob.data.getLong(RENDER_JOB_ID_KEY)
                ?: throw RenderJobMissingValueException(maestroJob, RENDER_JOB_ID_KEY)
        }
        set(v) {
            maestroJob.data.setLong(RENDER_JOB_ID_KEY, v)
        }
    var userId: Long?
        get() { return maestroJob.data.getLong(RENDER_JOB_USER_ID) }
        set(v) {
            if (v != null) {
                maestroJob.data.setLong(RENDER_JOB_USER_ID, v)
            }
        }
    var encryptedLoginToken: String
        get() {
            return maestroJob.data.getString(RENDER_JOB_ENCRYPTED_LOGIN_TOKEN)
                ?: throw RenderJobMissingValueException(maestroJob, RENDER_JOB_ENCRYPTED_LOGIN_TOKEN)
        }
        set(v) {
            maestroJob.data.setString(RENDER_JOB_ENCRYPTED_LOGIN_TOKEN, v)
        }
    var renderOptions: RenderOptions
        get() {
            // Each get parses the JSON again, so changes to the returned object are not stored
            // until it is assigned back through the setter.
            val jsonRenderOptions = maestroJob.data.getString(RENDER_JOB_OPTIONS_KEY)
                ?: throw RenderJobMissingValueException(maestroJob, RENDER_JOB_OPTIONS_KEY)

            return RenderOptions.fromJson(jsonRenderOptions)
        }
        set(v) {
            val jsonRenderOptions = RenderOptions.toJson(v)
            maestroJob.data.setString(RENDER_JOB_OPTIONS_KEY, jsonRenderOptions)
        }
    var context: String
        get() {
            return maestroJob.data.getString(RENDER_JOB_CONTEXT_KEY)
                ?: throw RenderJobMissingValueException(maestroJob, RENDER_JOB_CONTEXT_KEY)
        }
        set(v) {
            maestroJob.data.setString(RENDER_JOB_CONTEXT_KEY, v)
        }

    var loginScript: String?
        get() { return maestroJob.data.getString(RENDER_JOB_LOGIN_SCRIPT_KEY) }
        set(v) {
            if (v != null) {
                maestroJob.data.setString(RENDER_JOB_LOGIN_SCRIPT_KEY, v)
            }
        }
    var targetScript: String
        get() {
            return maestroJob.data.getString(RENDER_JOB_TARGET_SCRIPT_KEY)
                ?: throw RenderJobMissingValueException(maestroJob, RENDER_JOB_TARGET_SCRIPT_KEY)
        }
        set(v) {
            maestroJob.data.setString(RENDER_JOB_TARGET_SCRIPT_KEY, v)
        }
    /**
     * Holds Worker.RenderJobStatus values, 0 for success and 1 for failure, which Worker sets on
     * the finalizer job.
     */
    var status: Long
        get() {
            return maestroJob.data.getLong(RENDER_JOB_STATUS_KEY) ?: throw RenderJobMissingValueException(maestroJob, RENDER_JOB_STATUS_KEY)
        }
        set(v) {
            maestroJob.data.setLong(RENDER_JOB_STATUS_KEY, v)
        }
    var statusDetail: String?
        get() { return maestroJob.data.getString(RENDER_JOB_STATUS_DETAIL_KEY) }
        set(v) {
            if (v != null) {
                maestroJob.data.setString(RENDER_JOB_STATUS_DETAIL_KEY, v)
            }
        }

    /**
     * Worker writes the last render's bytes here on the incoming job and puts that render's image
     * context in context.
     */
    var data: ByteArray
        get() {
            return maestroJob.data.getByteArray(RENDER_JOB_DATA_KEY)
                ?: throw RenderJobMissingValueException(maestroJob, RENDER_JOB_DATA_KEY)
        }
        set(v) {
            maestroJob.data.setByteArray(RENDER_JOB_DATA_KEY, v)
        }

    companion object {
        /**
         * These keys name the entries in the Maestro data hash, so renaming one stops reads of
         * jobs written under the old name.
         */
        const val RENDER_JOB_ID_KEY = "render_job_id"
        const val RENDER_JOB_USER_ID = "user_id"
        const val RENDER_JOB_ENCRYPTED_LOGIN_TOKEN = "login_token"
        const val RENDER_JOB_OPTIONS_KEY = "render_options_json"
        const val RENDER_JOB_LOGIN_SCRIPT_KEY = "login_script"
        const val RENDER_JOB_TARGET_SCRIPT_KEY = "target_script"
        const val RENDER_JOB_STATUS_KEY = "status"
        const val RENDER_JOB_STATUS_DETAIL_KEY = "status_detail"
        const val RENDER_JOB_CONTEXT_KEY = "context"
        const val RENDER_JOB_DATA_KEY = "render_data"
    }
}

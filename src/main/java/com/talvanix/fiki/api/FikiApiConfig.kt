package com.talvanix.fiki.api

/**
 * FikiApiConfig
 *
 * The Fiki server environments and the ways media can be uploaded. An environment's domain is a
 * host with an optional port, without a scheme: the protocol is a preference.
 */
object FikiApiConfig {

    /**
     * The environment used until the debug menu stores another one.
     */
    val environment: EnvironmentType = EnvironmentType.DevelopLocal

    class FtpAccount(val hostName: String, val userName: String, val password: String)

    /**
     * Stored by ordinal, so new entries go at the end.
     */
    enum class EnvironmentType(val domain: String, val text: String, val forceLocalHost: Int, val ftpAccount: FtpAccount) {
        DevelopLocal("localhost:8765", "Develop (local)", 1, FtpAccount("localhost", "fiki", "fiki")),
        DevelopRemote("dev.fiki.example", "Develop (remote)", 0, FtpAccount("dev.fiki.example", "fiki", "")),
        Ngrok("fiki.ngrok.example", "Ngrok", 0, FtpAccount("fiki.ngrok.example", "fiki", "")),
        Stage("stage.fiki.example", "Stage", 0, FtpAccount("stage.fiki.example", "fiki", "")),
        Production("fiki.example", "Production", 0, FtpAccount("fiki.example", "fiki", ""));

        companion object {
            fun valueOf(value: Int): EnvironmentType = values()[value]
        }
    }

    enum class UploadMethodType {
        PostHttpAsData,
        PostHttpInMultiPartFile,
        PostHttpInChunks,
        FTP
    }
}

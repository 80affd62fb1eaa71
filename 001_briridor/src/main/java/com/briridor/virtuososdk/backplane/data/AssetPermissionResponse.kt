package com.briridor.virtuososdk.backplane.data

import com.briridor.common.comms.internal.ServerResponse
import com.briridor.virtuososdk.client.IAssetPermission

/**
 * Backplane response to an asset download permission request.
 *
 * @property sourceJson Original JSON from the backplane
 */
internal class AssetPermissionResponse(responseBody : String) : IAssetPermission {
    val sourceJson = responseBody

    /**
     * When this is null, limits and totals read -1, lists are empty and responseCode is -1, which
     * maps to permission -2 and asset status 15.
     */
    private val response = DownloadStartResponse.responseFromJson(responseBody)

    /**
     * -1 marks a limit absent from the response.
     */
    val responseMaxDownloadsPerAccount = response?.accountMax?.toInt() ?: -1
    val responseMaxAssetDownloads = response?.assetMax?.toInt() ?: -1
    val responseMaxAssetCopies = response?.copiesMax?.toInt() ?: -1

    override val responseCode = response?.header?.code ?: -1

    // Maps the backplane response code to a permission code
    override val permission = when (responseCode) {
        // Only this code and 0 yield a permitted result. -10000 becomes Int.MAX_VALUE, which
        // counts as denied. Unlisted positive codes give 16, and other unlisted codes give -2.
        PERMISSION_NOT_REQUIRED_BACKPLANE_RESPONSE -> -1
        -10000 -> Int.MAX_VALUE
        0 -> 0
        -64 -> 17
        -63 -> -2
        -62 -> 14
        -61 -> 13
        else -> if (responseCode > 0) 16 else -2
    }

    private val permitted = permission == -1 || permission == 0

    override fun isPermitted(): Boolean {
        return permitted
    }

    override fun isDenied(): Boolean {
        return !permitted
    }

    val totalDownloadsOnAccount = if (response != null && response.account != null) response.account.totalDownloads else -1
    val totalDownloadsOfAssetAcrossAccount = if (response != null && response.asset != null) response.asset.totalDownloads else -1

    val accountDownloadsPerDevice: List<IAssetPermission.IDownloadsPerDevice> = if (response != null && response.account != null) response.account.downloads else listOf()

    val assetDownloadsPerDevice: List<IAssetPermission.IAssetDownloadsPerDevice> = if (response != null && response.asset != null) response.asset.downloads else listOf()

    // Maps the backplane response code to an asset status
    override val assetStatus = when (responseCode) {
        // Unlisted positive codes give 16, and other unlisted codes give 15.
        PERMISSION_NOT_REQUIRED_BACKPLANE_RESPONSE -> 1
        -10000 -> 15
        0 -> 1
        -64 -> 17
        -63 -> 15
        -62 -> 14
        -61 -> 13
        else -> if (responseCode > 0) 16 else 15
    }

    /**
     * Server-supplied header text takes precedence over the name derived from the permission code.
     */
    private val friendlyName = response?.header?.response ?: IAssetPermission.PermissionCode.friendlyName(permission)
    override fun friendlyName() : String = friendlyName

    companion object {
        const val PERMISSION_NOT_REQUIRED_BACKPLANE_RESPONSE = -10010
    }

    /**
     * A response built from a permission code.
     * @param permission  permission code to build the response from
     */
    constructor(permission : Int) : this(DownloadStartResponse.jsonFromValues(permission))

    /**
     * A response built from the body of a server response.
     * @param serverResponse  [ServerResponse]
     */
    constructor(serverResponse : ServerResponse) : this((serverResponse.responseBody ?: throw IllegalArgumentException("Server response without body")))
}

/*
 * STAND-IN, not part of the app: the UC drive's endpoints (the JSON shapes data.network.UCApi reads, the
 * same as QuarkApi's), served by DriveStubServer from its "uc" drive: Quark's (QuarkStub.kt) on UC's hosts,
 * without the share page's save.
 */
package com.ixsanex.stub

internal fun DriveStubServer.ucRoutes() = quarkRoutes("uc", "pc-api.uc.cn", "drive.uc.cn", "UC用户", saves = false)

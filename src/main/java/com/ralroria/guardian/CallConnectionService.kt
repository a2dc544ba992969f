package com.ralroria.guardian

import android.telecom.ConnectionService

// Skeleton: the Telecom service, filled in by its own issue.
class CallConnectionService : ConnectionService()

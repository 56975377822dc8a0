/*
 * Declares one sink that persists a batch of FIDO server log records.
 */
package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.protocol.v1.schema.FidoLog;

import java.util.List;

public interface FidoLogWriter {

	/**
	 * 保存FIDO服务端日志
	 * @param logs
	 */
	void saveLogs(List<FidoLog> logs);

}

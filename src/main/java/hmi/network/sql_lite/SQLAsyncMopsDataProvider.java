/*
 * Sends SQL selects and DML statements to the device as MOPS requests over an HTTP tunnel, and
 * delivers every result through callbacks rather than return values. Each send builds the XML
 * request, validates it, takes the one-permit semaphore, and gives the permit back in either the
 * response or error callback before the reply is parsed. Inserts and scalar updates are sent
 * directly. Updates on table entries, filtered updates and all deletes first run a select to find
 * the matching rows. They then send one write per row, chaining callbacks so that each request
 * starts only after the previous one has answered.
 */
package hmi.network.sql_lite;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.constants.SNMPv2_TC;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.Response;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLNonTransientConnectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

/**
 * Async extension of the {@link SQLMopsDataProvider}.
 *
 */
class SQLAsyncMopsDataProvider extends SQLMopsDataProvider {
	/**
	 * Has a single permit shared by every send of this instance. acquire() blocks the caller until
	 * the previous request's callback releases it, so at most one request awaits an answer at a
	 * time.
	 */
	private final Semaphore connectionSema;

	SQLAsyncMopsDataProvider(ClientChannel connection, XmlDocHelper xmlDocHelper, Map<String, Object> propInfo) {
		super(connection, xmlDocHelper, propInfo);
		connectionSema = new Semaphore(1);
	}

	/**
	 * Adapts the base class's synchronous evaluation to a callback: the returned count goes to
	 * onOk, and an SQLException goes to onFailure instead of being thrown.
	 */
	private void evaluateDMLResponse(Integer updateCount, String received, MibStatement.DmlCB cb, SQLMopsDataProvider.NetconfRequest request) throws SQLException {
		try {
			cb.onOk(evaluateDMLResponse(updateCount, received, request));
		} catch (SQLException e) {
			cb.onFailure(e);
		}
	}

	/**
	 * The base evaluation is called only for its error check, and its returned count is discarded.
	 * On success it reports one processed row per statement, so updates = 3 gives onOk(1, 1, 1).
	 */
	private void evaluateAllDMLResponse(Integer updates, String received, MibStatement.DmlCB cb, SQLMopsDataProvider.NetconfRequest request) throws SQLException {
		try {
			evaluateDMLResponse(updates, received, request);
			Integer[] processed = new Integer[updates];
			Arrays.fill(processed, 1);
			cb.onOk(processed);
		} catch (SQLException e) {
			cb.onFailure(e);
		}
	}

	/**
	 * Deletes take the select-then-delete-by-index path regardless of table kind or WHERE clause.
	 */
	private void executeDeleteWithoutFilterSupport(DeleteFromStmt deleteStmt, MibStatement.DmlCB cb) throws SQLException {
		executeSingleDeleteWithoutIndex(deleteStmt, cb);
	}

	@Override
	public void executeQuery(List<SelectStmt> selectList, final MibStatement.SelectCB callback) throws SQLException {
		// createSingleQueryRequest fills this sorted map with what each select needs, and
		// transferToInternalData later stores the parsed reply in it.
		Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap = new TreeMap<>();
		for (SelectStmt selectStmt : selectList) {
			createSingleQueryRequest(selectStmt, requestMap);
		}
		// There are three outcomes: a remote request is sent, nothing needs fetching so the
		// selects are answered locally, or an unsupported mix is reported through the callback as
		// SQLFeatureNotSupportedException.
		if (isMopsRequest(requestMap)) {
			final SQLMopsDataProvider.NetconfRequest xmlRequest;
			try {
				xmlRequest = transformToMopRequest(requestMap);
				String data = xmlHelper.transformToString(xmlRequest.getDocument());
				LOGGER.fine("Send: " + data);
				validate(data);
				LOGGER.fine("Send: " + data);
				HttpTunnelMessage msg = createMopMessage(data);
				// The permit is taken only after the request is built and validated, so a failure
				// in those steps never leaves it held.
				connectionSema.acquire();
				connection.sendRequest(msg, new RequestCallback() {
					@Override
					public void onResponseReceived(Request request, Response response) {
						// The permit is released before any parsing, so a callback that starts
						// another request, as the chained per-row writes do, can acquire it
						// instead of waiting on a permit still held.
						connectionSema.release();
						try {

							String received = convertXMLByte2String(response.getText());
							LOGGER.fine("Received: " + received);
							validate(received);
							// After this call, requestMap holds the fetched data, which
							// evaluateSingleQueryResponse reads below.
							transferToInternalData(received, requestMap, xmlRequest);
							if (isLogWriteOnCommitEnabled()) {
								// When write-on-commit logging is enabled, the fetched data is
								// also kept in commitTableList under its key.
								requestMap.forEach((t, u) -> commitTableList.put((SQLDataProviderAdapter.NamedKey) t, u));
							}
							List<NavigableResultSet> l = new ArrayList<>();
							for (SelectStmt selectStmt : selectList) {
								// Results are built in the order of selectList, so result i
								// belongs to select i.
								l.add(evaluateSingleQueryResponse(0, selectStmt, null, requestMap));
							}
							callback.onOk(l);
						} catch (SQLException | IOException ex) {
							callback.onFailure(ex);
						} catch (RuntimeException e) {
							callback.onFailure(e);
						}
					}

					@Override
					public void onError(Request request, Exception exception) {
						connectionSema.release();
						// A closed channel surfaces as IllegalStateException and is reported as a
						// non-transient connection failure with a fixed SQL state.
						if (exception instanceof IllegalStateException) {
							exception = new SQLNonTransientConnectionException("Connection is closed", MibConnection.STATE_08M13, 0);
						}
						callOnFailure(exception, callback);
					}
				});
			} catch (Exception ex) {
				// Failures before or during sending, including an interrupt while waiting for the
				// permit, are thrown to the caller and do not reach the callback.
				throw new SQLException(ex);
			}
		} else if (requestMap.isEmpty()) {
			processLocalRequest(requestMap, selectList, callback);
		}
		else {
			callback.onFailure(new SQLFeatureNotSupportedException());
		}
	}

	@Override
	public void execute(List<DMLStmt> dmlStmtList, MibStatement.DmlCB cb) throws SQLException {
		executeDMLListWithoutFilterSupport(dmlStmtList, new Properties(), cb);
	}

	@Override
	public void execute(List<DMLStmt> dmlStmtList, Properties properties, MibStatement.DmlCB cb) throws SQLException {
		executeDMLListWithoutFilterSupport(dmlStmtList, properties, cb);
	}

	private void executeDMLListWithoutFilterSupport(List<DMLStmt> dmlStatementList, Properties properties, final MibStatement.DmlCB cb) throws SQLException {
		// The properties decide whether all statements go out in one request; otherwise they run
		// strictly one after another.
		if (canExecuteInOneRequest(properties)) {
			executeAllUpdate(dmlStatementList, cb);
		} else {
			Iterator<DMLStmt> dmlStmtIt = dmlStatementList.iterator();
			// Each success adds its count, treating null as 0, and starts the next statement;
			// after the last one, cb receives the total. For counts 2, null and 1, cb gets
			// onOk(3).
			MibStatement.DmlCB singleCB = new MibStatement.DmlCB() {
				Integer updateCount = 0;

				@Override
				public void onOk(Integer... updateCount) {
					this.updateCount += updateCount[0] == null ? 0 : updateCount[0];
					if (dmlStmtIt.hasNext()) {

						try {
							executeSingleDML(dmlStmtIt.next(), this);
						} catch (Exception ex) {
							cb.onFailure(ex);
						}
					} else {
						cb.onOk(this.updateCount);
					}

				}

				@Override
				public void onFailure(Exception e) {
					callOnFailure(e, cb);
				}
			};
			// Starts the chain, which requires a non-empty list because next() is called here
			// without a hasNext() check.
			executeSingleDML(dmlStmtIt.next(), singleCB);
		}

	}

	/**
	 * Dispatches on the statement's runtime type.
	 */
	private void executeSingleDML(DMLStmt dmlStmt, MibStatement.DmlCB cb) throws SQLException {
		if (dmlStmt instanceof UpdateStmt) {
			executeUpdateWithoutFilterSupport((UpdateStmt) dmlStmt, cb);
		} else if (dmlStmt instanceof InsertIntoStmt) {
			executeInsertInto((InsertIntoStmt) dmlStmt, cb);
		} else if (dmlStmt instanceof DeleteFromStmt) {
			executeDeleteWithoutFilterSupport((DeleteFromStmt) dmlStmt, cb);
		}
	}

	private void executeUpdateWithoutFilterSupport(UpdateStmt updateStmt, MibStatement.DmlCB cb) throws SQLException {
		MibAttribute attr = getMibAttribute(updateStmt.getTableName());
		SQLsearch_condition whereNode = updateStmt.getWhere();
		// table entries and filtered updates need the indexes of the affected rows first
		if (attr.isEntry() || whereNode != null) {
			executeSingleUpdateWithoutIndex(updateStmt, cb);
		}
		// scalar without where condition: update directly without index
		else {
			// A scalar has no row index, so an empty index array is passed.
			executeSingleUpdateWithIndex(updateStmt, new AbstractStmt.Value[0], cb);
		}
	}

	private void executeAllUpdate(List<DMLStmt> dmlStatementList, final MibStatement.DmlCB cb) throws SQLException {
		try {
			// All statements are placed in one request, and evaluateAllDMLResponse judges the
			// reply as a whole.
			final SQLMopsDataProvider.NetconfRequest xmlRequest = createRequest(dmlStatementList);
			String data = xmlHelper.transformToString(xmlRequest.getDocument());
			validate(data);
			LOGGER.fine("Send: " + data);
			HttpTunnelMessage msg = createMopMessage(data);
			connectionSema.acquire();
			connection.sendRequest(msg, new RequestCallback() {
				@Override
				public void onResponseReceived(Request request, Response response) {
					connectionSema.release();
					try {
						String received = convertXMLByte2String(response.getText());
						LOGGER.fine("Received: " + received);
						validate(received);
						evaluateAllDMLResponse(dmlStatementList.size(), received, cb, xmlRequest);
					} catch (SQLException | IOException e) {
						cb.onFailure(e);
					}
				}

				@Override
				public void onError(Request request, Exception exception) {
					connectionSema.release();
					callOnFailure(exception, cb);
				}
			});
		} catch (Exception ex) {
			throw new SQLException(ex);
		}
	}

	/**
	 * Writes one row identified by indexValues, so the expected count passed to evaluation is 1.
	 */
	private void executeSingleUpdateWithIndex(UpdateStmt updateStmt, AbstractStmt.Value[] indexValues, final MibStatement.DmlCB cb) throws SQLException {
		try {
			final SQLMopsDataProvider.NetconfRequest xmlRequest = createUpdateRequest(updateStmt, indexValues);
			String data = xmlHelper.transformToString(xmlRequest.getDocument());
			validate(data);
			LOGGER.fine("Send: " + data);
			HttpTunnelMessage msg = createMopMessage(data);
			connectionSema.acquire();
			connection.sendRequest(msg, new RequestCallback() {
				@Override
				public void onResponseReceived(Request request, Response response) {
					connectionSema.release();
					try {
						String received = convertXMLByte2String(response.getText());
						LOGGER.fine("Received: " + received);
						validate(received);
						evaluateDMLResponse(1, received, cb, xmlRequest);
					} catch (SQLException | IOException | RuntimeException e) {
						cb.onFailure(e);
					}
				}

				@Override
				public void onError(Request request, Exception exception) {
					connectionSema.release();
					callOnFailure(exception, cb);
				}
			});
		} catch (Exception ex) {
			throw new SQLException(ex);
		}

	}

	/**
	 * Deletes the single row of tableName identified by indexValues, with an expected count of 1.
	 */
	private void executeSingleDeleteWithIndex(ObjectName tableName, AbstractStmt.Value[] indexValues, final MibStatement.DmlCB cb) throws SQLException {
		try {
			final SQLMopsDataProvider.NetconfRequest xmlRequest = createDeleteRequest(tableName, indexValues);
			String data = xmlHelper.transformToString(xmlRequest.getDocument());
			validate(data);
			LOGGER.fine("Send: " + data);
			HttpTunnelMessage msg = createMopMessage(data);
			connectionSema.acquire();
			connection.sendRequest(msg, new RequestCallback() {
				@Override
				public void onResponseReceived(Request request, Response response) {
					connectionSema.release();
					try {
						String received = convertXMLByte2String(response.getText());
						LOGGER.fine("Received: " + received);
						validate(received);
						evaluateDMLResponse(1, received, cb, xmlRequest);
					} catch (SQLException | IOException e) {
						cb.onFailure(e);
					}
				}

				@Override
				public void onError(Request request, Exception exception) {
					connectionSema.release();
					callOnFailure(exception, cb);
				}
			});
		} catch (Exception ex) {
			throw new SQLException(ex);
		}
	}

	private void executeSingleUpdateWithoutIndex(UpdateStmt updateStmt, final MibStatement.DmlCB cb) throws SQLException {
		// A select built from the table and WHERE clause fetches the rows so their index values
		// can address each update.
		SelectStmt selectStmt = generateSelectStmtFromWhere(updateStmt.getTableName(), updateStmt.getWhere(), true);
		executeQuery(Arrays.asList(selectStmt), new MibStatement.SelectCB() {
			@Override
			public void onOk(List<NavigableResultSet> result) {

				NavigableResultSet rs = result.get(0);
				try {
					// The fetched rows are filtered again by the WHERE clause, so only matching
					// rows are written.
					List<NavigableResultSet.Entry> l = ((NavigableResultSetImpl) rs).getEntryList(updateStmt.getWhere(), null);
					Iterator<NavigableResultSet.Entry> it = l.iterator();
					// Counts rows written, one per successful callback, and ignores the count the
					// server reports. Each success sends the next row, so three matching rows give
					// three sequential requests followed by cb.onOk(3).
					MibStatement.DmlCB writeCB = new MibStatement.DmlCB() {
						int updateCount = 0;

						@Override
						public void onFailure(Exception caught) {
							cb.onFailure(caught);
						}

						@Override
						public void onOk(Integer... updateCount) {
							this.updateCount++;
							executeUpdateFromIndexResult(it, this, this.updateCount);

						}
					};

					// Starts at 0; with no matching rows, cb receives onOk(0) without any write.
					executeUpdateFromIndexResult(it, writeCB, 0);

				} catch (Exception e) {
					cb.onFailure(e);
				}
			}

			private void executeUpdateFromIndexResult(Iterator<NavigableResultSet.Entry> it, MibStatement.DmlCB writeCB, int updateCount) {
				if (it.hasNext()) {
					NavigableResultSet.Entry entry = it.next();
					try {
						// When required, the row is written in two requests: first RowStatus is
						// set to NOT_IN_SERVICE, then the new values and RowStatus ACTIVE are set
						// together.
						if (isWriteRowStatusInactiveRequired(updateStmt, entry)) {
							ObjectType rowStatus = getObjectType(updateStmt.getTableName()).getRowStatusAttribute();
							UpdateStmt updateStmtWithRowStatusNotInService = processor.computeSingle("update  " + updateStmt.getTableName().getName() + " set "
									+ rowStatus.getName() + " = " + SNMPv2_TC.RowStatus.NOT_IN_SERVICE.getValue(), UpdateStmt.class);
							executeSingleUpdateWithIndex(updateStmtWithRowStatusNotInService, buildIndexVariables(updateStmt.getTableName(), entry), new MibStatement.DmlCB() {

								@Override
								public void onOk(Integer... updateCount1) {
									try {
										// Rebuilds the update as SQL text with RowStatus appended.
										// For example, set a = 5 becomes "update T set a = 5,
										// <rowStatus> = <ACTIVE value>" before it is parsed again.
										StringBuilder sb = new StringBuilder("update " + " " + SQLUtils.convertToSQLIdentifier(updateStmt.getFullyQualifiedTableName()) + " set ");
										boolean first = true;
										for (AbstractStmt.Value value : updateStmt.getValues()) {
											if (!first) {
												sb.append(", ");
											} else {
												first = false;
											}
											sb.append(value.getName()).append(" = ").append(SQLUtils.convert2SQLStringValue(value.getValue()));
										}
										sb.append(", ").append(rowStatus.getName()).append(" = ").append(SNMPv2_TC.RowStatus.ACTIVE.getValue());
										UpdateStmt updateStmtWithIndex = processor.computeSingle(sb.toString(), UpdateStmt.class);
										// Only this second write reports to writeCB, so the row is
										// counted once.
										executeSingleUpdateWithIndex(updateStmtWithIndex, buildIndexVariables(updateStmt.getTableName(), entry), writeCB);
									} catch (Exception ex) {
										cb.onFailure(ex);
									}

								}

								@Override
								public void onFailure(Exception ex) {
									cb.onFailure(ex);
								}
							});
						} else {
							try {
								// createUpdateStatement derives the statement sent for this row,
								// and buildIndexVariables extracts the row's index values from the
								// fetched entry.
								UpdateStmt updateStmtWithIndex = createUpdateStatement(updateStmt);
								executeSingleUpdateWithIndex(updateStmtWithIndex, buildIndexVariables(updateStmt.getTableName(), entry), writeCB);
							} catch (Exception ex) {
								cb.onFailure(ex);
							}

						}

					} catch (Exception ex) {
						cb.onFailure(ex);
					}
				} else {
					// The iterator is exhausted, so cb gets the number of rows written.
					cb.onOk(updateCount);
				}
			}

			@Override
			public void onFailure(Exception ex) {
				cb.onFailure(ex);
			}
		});
	}

	@Override
	public boolean supportsSyncAccess() {
		// Returns false, so callers must use the callback-based methods.
		return false;
	}


	private void executeSingleDeleteWithoutIndex(DeleteFromStmt deleteStmt, MibStatement.DmlCB cb) throws SQLException {
		SelectStmt selectStmt = generateSelectStmtFromWhere(deleteStmt.getTableName(), deleteStmt.getWhere(), false);
		executeQuery(Arrays.asList(selectStmt), new MibStatement.SelectCB() {
			@Override
			public void onOk(List<NavigableResultSet> result) {
				try {
					NavigableResultSet rs = result.get(0);
					List<NavigableResultSet.Entry> l = ((NavigableResultSetImpl) rs).getEntryList(deleteStmt.getWhere(), null);
					Iterator<NavigableResultSet.Entry> it = l.iterator();
					MibStatement.DmlCB writeCB = new MibStatement.DmlCB() {
						// Unlike the update path, this sums the counts the server reports for each
						// delete.
						int updateCountAll = 0;

						@Override
						public void onFailure(Exception caught) {
							cb.onFailure(caught);
						}

						@Override
						public void onOk(Integer... updateCount) {
							updateCountAll += updateCount[0];
							if (it.hasNext()) {
								try {
									NavigableResultSet.Entry entry = it.next();
									executeSingleDeleteWithIndex(deleteStmt.getTableName(), buildIndexVariables(deleteStmt.getTableName(), entry), this);
								} catch (Exception e) {
									cb.onFailure(e);
								}
							} else {
								cb.onOk(updateCountAll);
							}
						}

					};
					try {
						if (it.hasNext()) {
							NavigableResultSet.Entry entry = it.next();
							executeSingleDeleteWithIndex(deleteStmt.getTableName(), buildIndexVariables(deleteStmt.getTableName(), entry), writeCB);
						}else {
							// With no matching rows, cb receives onOk(0) and no request is sent.
							cb.onOk(0);
						}
					} catch (Exception e) {
							cb.onFailure(e);
						}

				} catch (Exception e) {
					cb.onFailure(e);
				}
			}

			@Override
			public void onFailure(Exception ex) {
				cb.onFailure(ex);
			}
		});
	}

	private void executeInsertInto(InsertIntoStmt stmt, MibStatement.DmlCB cb) throws SQLException {
		try {
			final SQLMopsDataProvider.NetconfRequest xmlRequest = createInsertIntoRequest(stmt);
			String data = xmlHelper.transformToString(xmlRequest.getDocument());
			validate(data);
			LOGGER.fine("Send: " + data);
			HttpTunnelMessage msg = createMopMessage(data);
			connectionSema.acquire();
			connection.sendRequest(msg, new RequestCallback() {
				@Override
				public void onResponseReceived(Request request, Response response) {
					connectionSema.release();
					try {
						String received = convertXMLByte2String(response.getText());
						LOGGER.fine("Received: " + received);
						validate(received);
						// The expected count is the number of value rows in the insert.
						evaluateDMLResponse(stmt.getValueList().size(), received, cb, xmlRequest);
					} catch (SQLException | IOException e) {
						cb.onFailure(e);
					}
				}

				@Override
				public void onError(Request request, Exception exception) {
					connectionSema.release();
					callOnFailure(exception, cb);
				}
			});
		} catch (Exception ex) {
			throw new SQLException(ex);
		}
	}

	@Override
	public void close(AsyncCallback<Void> cb) {
		// Closing is handed to the channel, which completes cb.
		connection.close(cb);
	}

}

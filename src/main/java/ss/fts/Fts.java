/*
 * Wraps one Elasticsearch client so the rest of the program can search, fetch, insert, update and
 * delete documents, and create, check and drop indices. A caller first gets an instance from one
 * of the two makeConn factories. One borrows a client from the shared pool in AppB.ftsPool; the
 * other builds a private client from host and credential settings. The caller then runs operations
 * and finally calls close(), which returns or shuts down the client depending on how it was
 * obtained. Each operation checks the connection field first and gives null or false when it is
 * missing. doSel is the core: it turns three maps of field conditions into one bool query, picking
 * range, match, term, terms or exists per field from the index mapping, runs a paged search, and
 * flattens hits into maps with highlight fragments swapped in; hasRow reuses it for existence
 * checks.
 */
package ss.fts;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.SearchType;
import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch._types.mapping.TypeMapping;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Operator;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;
import co.elastic.clients.elasticsearch.core.DeleteResponse;
import co.elastic.clients.elasticsearch.core.GetResponse;
import co.elastic.clients.elasticsearch.core.IndexResponse;
import co.elastic.clients.elasticsearch.core.InfoResponse;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.UpdateResponse;
import co.elastic.clients.elasticsearch.core.search.Highlight;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.elasticsearch.core.search.HitsMetadata;
import co.elastic.clients.elasticsearch.indices.CreateIndexResponse;
import co.elastic.clients.elasticsearch.indices.DeleteIndexResponse;
import co.elastic.clients.elasticsearch.indices.ElasticsearchIndicesClient;
import co.elastic.clients.elasticsearch.indices.GetMappingResponse;
import co.elastic.clients.elasticsearch.indices.get_mapping.IndexMappingRecord;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.ElasticsearchTransport;
import co.elastic.clients.transport.endpoints.BooleanResponse;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

import ss.AppB;
import ss.log.SsLog;

public class Fts implements AutoCloseable{
	/** 连接 */
	private ElasticsearchClient conn = null;
	
	/** true when conn was borrowed from AppB.ftsPool */
	private boolean borrowed = false;
	
	private static final Logger log4j = LogManager.getLogger(Fts.class);
	
	/**
	 * Builds and runs a paged bool search over index objectName, or over every readable index when
	 * objectName is blank. Each map goes from field name to FtsKeyB. Must entries become required
	 * clauses, should entries optional clauses of which at least one must match, and must_not
	 * entries exclusions. Returns a FtsResultB with the total hit count and one map per hit. It
	 * returns null when there is no connection or when any step throws, because the whole body
	 * sits in one catch that logs the exception and swallows it.
	 */
	public FtsResultB doSel(String objectName, Map<String,FtsKeyB> must_attribute_map, 
			Map<String,FtsKeyB> should_attribute_map,
			Map<String,FtsKeyB> must_not_attribute_map,
			int page_number, int row_count_per_page) throws IOException {
		// A failed pool borrow leaves conn null without any error reaching the caller, so this
		// guard is what turns that case into a null result.
		if( conn == null ) {
			SsLog.log("没有连接 FTS");
			return null;
		}
		
		try {
			ElasticsearchClient client = conn;
			// The mapping of every index is fetched, even when objectName is blank and the
			// response goes unused; only the entry for objectName is read below.
			ElasticsearchIndicesClient indicesAdminClient = client.indices();
			GetMappingResponse mResponse = indicesAdminClient.getMapping();

			BoolQuery.Builder boolQueryBuilder = QueryBuilders.bool();
			// One highlight builder is shared by all highlighted fields; the tags wrap each
			// matched term in red so the fragments can be shown directly as HTML.
			Highlight.Builder highlighter = new Highlight.Builder().preTags("<span style=\"color:red\">").postTags("</span>");
			// Records which fields asked for highlighting. It decides whether the request carries
			// a highlight section at all and which source values are replaced by fragments after
			// the search.
			Map<String,Boolean> highlightmap = new HashMap<String,Boolean>();
			
			//获取检索字段的mapping，用以判断每个检索项的字段类型
			Map<String, Property> esMapping = null;
			if( StringUtils.isNotBlank(objectName) ) {
				// If objectName is not a key of the mapping response, get yields null and the next
				// line throws, which the outer catch turns into a null result.
				IndexMappingRecord mappings = mResponse.get(objectName);
				// properties() maps field name to Property, and its isDate and isText tests drive
				// the choice of query kind below.
				TypeMapping metatda = mappings.mappings();
				esMapping = metatda.properties();
			}
			
			FtsResultB result = new FtsResultB();
			
			int should_count = 0;//有多少should条件，大于0，就要给boolQueryBuilder计算minimumShouldMatch
			// With a mapping, each field's declared type picks the query: date fields get a range,
			// text fields a match, and any other type a match per word, a terms or a term; fields
			// absent from the mapping are logged and skipped.
			if( esMapping != null ) {
				//处理must项
				if( must_attribute_map != null ) {
					// Clauses and highlight fields are added in the key order of the map passed
					// in.
					for(String in : must_attribute_map.keySet()) {
						FtsKeyB esValue = must_attribute_map.get(in);
						Property mappingProperty = esMapping.get(in);
						if( mappingProperty != null ) {
							// A blank value does not drop the condition; it becomes an exists
							// clause further below, so the field only has to be present in the
							// document.
							if( StringUtils.isNotBlank(esValue.val) ) {
								if( mappingProperty.isDate() ) {
									// The count of dash-separated parts sets the date granularity:
									// 1 means a year, 2 means a year and month, and any other
									// count is read as a full year-month-day date.
									int DateType = esValue.val.split("-").length;//获取日期类型
									// The pattern stops at seconds, so the trailing ".000"
									// appended to each string below is left unparsed;
									// parse(String) reads only the leading part it matches.
									DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									Calendar cal = Calendar.getInstance();
									Date todate;
									Date fromdate;
									// Year case, value "2024": from is 2024-01-01 00:00:00 and
									// adding one year gives 2025-01-01, so the range covers
									// exactly that calendar year. A non-numeric year makes
									// parseInt throw, and the outer catch then returns null for
									// the whole search.
									if( DateType == 1 ){
										int year = Integer.parseInt(esValue.val);
										String fromtime = year + "-01-01 00:00:00.000";
										fromdate = sdf.parse(fromtime);
										cal.setTime(fromdate);
										cal.add(Calendar.YEAR, 1);
										todate = cal.getTime();
									} else if( DateType == 2 ) {
										// Year-month case, value "2024-3": from is parsed from
										// "2024-3-01 00:00:00.000", since the numeric month field
										// also accepts a single digit. Adding one month gives
										// 2024-04-01.
										String[] dateStrings = esValue.val.split("-");
										int year = Integer.parseInt(dateStrings[0]);
										int month = Integer.parseInt(dateStrings[1]);
										String fromtime = year + "-" + month + "-01 00:00:00.000";
										fromdate = sdf.parse(fromtime);
										cal.setTime(fromdate);
										cal.add(Calendar.MONTH, 1);
										todate = cal.getTime();
									} else {
										// Day case, value "2024-03-15": from is that midnight and
										// to is the next midnight, 2024-03-16 00:00. A string the
										// pattern cannot read raises ParseException, which also
										// ends in the null result.
										String fromtime = esValue.val + " 00:00:00.000";
										fromdate = sdf.parse(fromtime);
										cal.setTime(fromdate);
										cal.add(Calendar.DATE, 1);
										todate = cal.getTime();
									}
									// Both bounds are computed in the JVM's default time zone,
									// since neither the formatter nor the Calendar is given
									// another one.
									final JsonData fr = JsonData.of(fromdate);
									final JsonData to = JsonData.of(todate);
									// gte with lt makes the range half-open, so a document stamped
									// exactly at the upper bound belongs to the next period, not
									// this one.
									Query rangequerybuilder = QueryBuilders.range(rangeQueryBuilder -> rangeQueryBuilder
									        .field(in)
									        .gte(fr)
									        .lt(to)
									);
									boolQueryBuilder.must(rangequerybuilder);
								} else {
									// isAnd picks the operator applied to the analysed tokens of
									// the value: And requires every token to occur in the field,
									// Or any one of them.
									if( mappingProperty.isText() ) {//es字段类型是text
										if( esValue.isAnd ) {
											boolQueryBuilder.must(
													queryBuilder -> queryBuilder.match(              // Start of the nested query builder
													        matchQueryBuilder -> matchQueryBuilder   // Start of the match query builder
													                .field(in)                       // Set the field
													                .query(esValue.val)                             // Set the query value
													                .operator(Operator.And)     // Set the operator to "AND"
													)
													);
										} else {
											boolQueryBuilder.must(
													queryBuilder -> queryBuilder.match(              // Start of the nested query builder
													        matchQueryBuilder -> matchQueryBuilder   // Start of the match query builder
													                .field(in)                       // Set the field
													                .query(esValue.val)                             // Set the query value
													                .operator(Operator.Or)     // Set the operator to "OR"
													)
											);
										}
									} else {
										// For non-text fields the value is treated as
										// space-separated words. With isAnd, each word becomes its
										// own must clause, so all of them have to match; "red
										// blue" gives two match clauses, one for "red" and one for
										// "blue".
										if( esValue.isAnd ) {
											for(String x : esValue.val.split(" ")) {
												boolQueryBuilder.must(
														queryBuilder -> queryBuilder.match(              // Start of the nested query builder
														        matchQueryBuilder -> matchQueryBuilder   // Start of the match query builder
														                .field(in)                       // Set the field
														                .query(x)                             // Set the query value
														                .operator(Operator.And)     // Set the operator to "AND"
														)
												);
											}
										} else {//某字段需求具体某个值，这种是精确搜索值
											// Without isAnd, several space-separated words form
											// one terms clause that matches when the field holds
											// any of them exactly, and a single word becomes a
											// term clause. On a keyword field, "A B" matches a
											// stored "A" or "B" but not "A B".
											if( esValue.val.contains(" ") ) {
												List<FieldValue> words = new ArrayList<FieldValue>();
												for(String x : esValue.val.split(" ")) {
													words.add(new FieldValue.Builder().stringValue(x).build());
												}
												
												boolQueryBuilder.must(
														queryBuilder -> queryBuilder.terms(                   // Start of the nested query builder
														        termsQueryBuilder -> termsQueryBuilder        // Start of the 'terms' query builder
														                .field(in) // Set the field
														                .terms(termsQueryFieldBuilder -> 
														                	termsQueryFieldBuilder
														                	.value(words)
														                )       // Set the term values
														)
														);
											} else { 
												boolQueryBuilder.must(
														queryBuilder -> queryBuilder.term(                    // Start of the nested query builder
														        termQueryBuilder -> termQueryBuilder           // Start of the 'term' query builder
														                .field(in)      // Set the field
														                .value(esValue.val)      // Set the term value
														)
														);
											}
										}
									}
								}
								//要高亮，就设置处理高亮
								if( esValue.isHighlight ) {
									highlightmap.put(in, true);
									if( esValue.highlightLen != null ) {
										highlighter = highlighter.fragmentSize(esValue.highlightLen)
												.fields(in, highlightFieldBuilder -> highlightFieldBuilder);
									} else {
										highlighter = highlighter.fields(in, hb -> hb);
									}
								}
							} else {
								boolQueryBuilder.must(
								        queryBuilder -> queryBuilder.exists(                  // Start of the nested 'exists' query builder
								                termQueryBuilder -> termQueryBuilder          // Configure the 'exists' query
								                        .field(in)             // Set the field to check for existence
								        )
								);
							}
						} else {
							// A field unknown to the mapping adds no clause at all, so apart from
							// this log line the condition has no effect on the search.
							SsLog.log("索引字段不存在：" + objectName + "(" + in + ")" );
						}
					}
				}
				
				//处理should项
				if( should_attribute_map != null ) {
					for(String in : should_attribute_map.keySet()) {
						FtsKeyB esValue = should_attribute_map.get(in);
						// Incremented per key before the mapping lookup, so a should field missing
						// from the mapping is still counted.
						should_count++;//有多少should条件，大于0，就要给boolQueryBuilder计算minimumShouldMatch
						Property mappingProperty = esMapping.get(in);
						if( mappingProperty != null ) {
							if( StringUtils.isNotBlank(esValue.val) ) {
								// Same date, text and word handling as the must block, except that
								// each clause lands in should.
								int DateType = esValue.val.split("-").length;//获取搜索词中的年月类型 （1:按年搜、2:按年月搜、3:按年月日搜）
								if( mappingProperty.isDate() ) {//如果这个待搜索项在es中mapping中的类型是日期型，进行区间查询（左闭右开）
									DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									Calendar cal = Calendar.getInstance();
									Date todate;
									Date fromdate;
									if( DateType == 1 ){
										int year = Integer.parseInt(esValue.val);
										String fromtime = year + "-01-01 00:00:00.000";
										fromdate = sdf.parse(fromtime);
										cal.setTime(fromdate);
										cal.add(Calendar.YEAR, 1);
										todate = cal.getTime();
									} else if( DateType == 2 ) {
										String[] dateStrings = esValue.val.split("-");
										int year = Integer.parseInt(dateStrings[0]);
										int month = Integer.parseInt(dateStrings[1]);
										String fromtime = year + "-" + month + "-01 00:00:00.000";
										fromdate = sdf.parse(fromtime);
										cal.setTime(fromdate);
										cal.add(Calendar.MONTH, 1);
										todate = cal.getTime();
									} else {
										String fromtime = esValue.val + " 00:00:00.000";
										fromdate = sdf.parse(fromtime);
										cal.setTime(fromdate);
										cal.add(Calendar.DATE, 1);
										todate = cal.getTime();
									}
									final JsonData fr = JsonData.of(fromdate);
									final JsonData to = JsonData.of(todate);
									Query rangequerybuilder = QueryBuilders.range(rangeQueryBuilder -> rangeQueryBuilder
									        .field(in)
									        .gte(fr)
									        .lt(to)
									);
									boolQueryBuilder.should(rangequerybuilder);
								} else {
									if( mappingProperty.isText() ) { //es字段类型是text
										if( esValue.isAnd ) {
											boolQueryBuilder.should(
													queryBuilder -> queryBuilder.match(              // Start of the nested query builder
													        matchQueryBuilder -> matchQueryBuilder   // Start of the match query builder
													                .field(in)                       // Set the field
													                .query(esValue.val)                             // Set the query value
													                .operator(Operator.And)     // Set the operator to "AND"
													)
											);
										} else {
											boolQueryBuilder.should(
													queryBuilder -> queryBuilder.match(              // Start of the nested query builder
													        matchQueryBuilder -> matchQueryBuilder   // Start of the match query builder
													                .field(in)                       // Set the field
													                .query(esValue.val)                             // Set the query value
													                .operator(Operator.Or)     // Set the operator to "OR"
													)
											);
										}
									} else {
										if( esValue.isAnd ) {
											for(String x : esValue.val.split(" ")) {
												// Each word is a separate should clause here, so
												// with the minimum of one set below, any single word
												// is enough, unlike the must case where every word
												// is required.
												boolQueryBuilder.should(
														queryBuilder -> queryBuilder.match(              // Start of the nested query builder
														        matchQueryBuilder -> matchQueryBuilder   // Start of the match query builder
														                .field(in)                       // Set the field
														                .query(x)                             // Set the query value
														                .operator(Operator.And)     // Set the operator to "AND"
														)
												);
											}
										} else {//某字段需求具体某个值，这种是精确搜索值
											if( esValue.val.contains(" ") ) {
												List<FieldValue> words = new ArrayList<FieldValue>();
												for(String x : esValue.val.split(" ")) {
													words.add(new FieldValue.Builder().stringValue(x).build());
												}
												
												boolQueryBuilder.should(
														queryBuilder -> queryBuilder.terms(                   // Start of the nested query builder
														        termsQueryBuilder -> termsQueryBuilder        // Start of the 'terms' query builder
														                .field(in) // Set the field
														                .terms(termsQueryFieldBuilder -> 
														                	termsQueryFieldBuilder
														                	.value(words)
														                )       // Set the term values
														)
														);
											} else { 
												boolQueryBuilder.should(
														queryBuilder -> queryBuilder.term(                    // Start of the nested query builder
														        termQueryBuilder -> termQueryBuilder           // Start of the 'term' query builder
														                .field(in)      // Set the field
														                .value(esValue.val)      // Set the term value
														)
														);
											}
										}
									}
								}
								//要高亮，就设置处理高亮
								if( esValue.isHighlight ) {
									highlightmap.put(in, true);
									if( esValue.highlightLen != null ) {
										highlighter = highlighter.fragmentSize(esValue.highlightLen)
												.fields(in, highlightFieldBuilder -> highlightFieldBuilder);
									} else {
										highlighter = highlighter.fields(in, hb -> hb);
									}
								}
							} else {
								// A blank should value matches any document that has the field at
								// all, and on its own can satisfy the minimum of one.
								boolQueryBuilder.should(
								        queryBuilder -> queryBuilder.exists(                  // Start of the nested 'exists' query builder
								                termQueryBuilder -> termQueryBuilder          // Configure the 'exists' query
								                        .field(in)             // Set the field to check for existence
								        )
								);
							}
						} else {
							SsLog.log("索引字段不存在：" + objectName + "(" + in + ")" );
						}
					}
				}
				
				//处理must_not项
				if( must_not_attribute_map != null ) {
					// Must_not entries follow the same type rules but exclude matches, and no
					// highlight is set up for them, since any document they match is left out of
					// the results.
					for(String in : must_not_attribute_map.keySet()) {
						FtsKeyB esValue = must_not_attribute_map.get(in);
						Property mappingProperty = esMapping.get(in);
						if( mappingProperty != null ) {
							if( StringUtils.isNotBlank(esValue.val) ) {
								int DateType = esValue.val.split("-").length;//获取搜索词中的年月类型 （1:按年搜、2:按年月搜、3:按年月日搜）
								if( mappingProperty.isDate() ) {
									DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									Calendar cal = Calendar.getInstance();
									Date todate;
									Date fromdate;
									if( DateType == 1 ){
										int year = Integer.parseInt(esValue.val);
										String fromtime = year + "-01-01 00:00:00.000";
										fromdate = sdf.parse(fromtime);
										cal.setTime(fromdate);
										cal.add(Calendar.YEAR, 1);
										todate = cal.getTime();
									} else if( DateType == 2 ) {
										String[] dateStrings = esValue.val.split("-");
										int year = Integer.parseInt(dateStrings[0]);
										int month = Integer.parseInt(dateStrings[1]);
										String fromtime = year + "-" + month + "-01 00:00:00.000";
										fromdate = sdf.parse(fromtime);
										cal.setTime(fromdate);
										cal.add(Calendar.MONTH, 1);
										todate = cal.getTime();
									} else {
										String fromtime = esValue.val + " 00:00:00.000";
										fromdate = sdf.parse(fromtime);
										cal.setTime(fromdate);
										cal.add(Calendar.DATE, 1);
										todate = cal.getTime();
									}
									final JsonData fr = JsonData.of(fromdate);
									final JsonData to = JsonData.of(todate);
									Query rangequerybuilder = QueryBuilders.range(rangeQueryBuilder -> rangeQueryBuilder
									        .field(in)
									        .gte(fr)
									        .lt(to)
									);
									boolQueryBuilder.mustNot(rangequerybuilder);
								} else {
									if( mappingProperty.isText() ) {//如果检索项字段是text类型，就进行全文检索
										if( esValue.isAnd ) {
											boolQueryBuilder.mustNot(
													queryBuilder -> queryBuilder.match(              // Start of the nested query builder
													        matchQueryBuilder -> matchQueryBuilder   // Start of the match query builder
													                .field(in)                       // Set the field
													                .query(esValue.val)                             // Set the query value
													                .operator(Operator.And)     // Set the operator to "AND"
													)
											);
										} else {
											boolQueryBuilder.mustNot(
													queryBuilder -> queryBuilder.match(              // Start of the nested query builder
													        matchQueryBuilder -> matchQueryBuilder   // Start of the match query builder
													                .field(in)                       // Set the field
													                .query(esValue.val)                             // Set the query value
													                .operator(Operator.Or)     // Set the operator to "OR"
													)
											);
										}
									} else {//不是text字段
										if( esValue.isAnd ) {//如果搜索时为AND
											for(String x : esValue.val.split(" ")) {
												// With isAnd each word gets its own mustNot clause,
												// so a document is excluded as soon as any single
												// word matches.
												boolQueryBuilder.mustNot(
														queryBuilder -> queryBuilder.match(              // Start of the nested query builder
														        matchQueryBuilder -> matchQueryBuilder   // Start of the match query builder
														                .field(in)                       // Set the field
														                .query(x)                             // Set the query value
														                .operator(Operator.And)     // Set the operator to "AND"
														)
												);
											}
										} else {//某字段需求具体某个值，这种是精确搜索值
											// A terms exclusion drops documents whose field equals
											// any of the listed words exactly.
											if( esValue.val.contains(" ") ) {
												List<FieldValue> words = new ArrayList<FieldValue>();
												for(String x : esValue.val.split(" ")) {
													words.add(new FieldValue.Builder().stringValue(x).build());
												}
												
												boolQueryBuilder.mustNot(
														queryBuilder -> queryBuilder.terms(                   // Start of the nested query builder
														        termsQueryBuilder -> termsQueryBuilder        // Start of the 'terms' query builder
														                .field(in) // Set the field
														                .terms(termsQueryFieldBuilder -> 
														                	termsQueryFieldBuilder
														                	.value(words)
														                )       // Set the term values
														)
														);
											} else { 
												boolQueryBuilder.mustNot(
														queryBuilder -> queryBuilder.term(                    // Start of the nested query builder
														        termQueryBuilder -> termQueryBuilder           // Start of the 'term' query builder
														                .field(in)      // Set the field
														                .value(esValue.val)      // Set the term value
														)
														);
											}
										}
									}
								}
								
							} else {
								// A blank must_not value excludes every document that has the
								// field, leaving only those where it is missing.
								boolQueryBuilder.mustNot(
								        queryBuilder -> queryBuilder.exists(                  // Start of the nested 'exists' query builder
								                termQueryBuilder -> termQueryBuilder          // Configure the 'exists' query
								                        .field(in)             // Set the field to check for existence
								        )
								);
							}
						} else {
							SsLog.log("索引字段不存在：" + objectName + "(" + in + ")" );
						}
					}
				}
			} else {
				// Reached with a non-blank name when no property map was obtained; no clause is
				// added, and an empty bool query matches every document in that index.
				if( StringUtils.isNotBlank(objectName) ) {
					SsLog.log("索引不存在：" + objectName );
				} else {
					//解析must
					if( must_attribute_map != null ) {
						// Without an index name there is no mapping to consult, so every non-blank
						// value becomes a match query whatever the field's type, and the search
						// runs across all indices.
						for(String in : must_attribute_map.keySet()) {
							FtsKeyB esValue = must_attribute_map.get(in);
							if( StringUtils.isNotBlank(esValue.val) ) {
								if( esValue.isAnd ) {
									boolQueryBuilder.must(
											queryBuilder -> queryBuilder.match(              // Start of the nested query builder
											        matchQueryBuilder -> matchQueryBuilder   // Start of the match query builder
											                .field(in)                       // Set the field
											                .query(esValue.val)                             // Set the query value
											                .operator(Operator.And)     // Set the operator to "AND"
											)
									);
								} else {
									boolQueryBuilder.must(
											queryBuilder -> queryBuilder.match(              // Start of the nested query builder
											        matchQueryBuilder -> matchQueryBuilder   // Start of the match query builder
											                .field(in)                       // Set the field
											                .query(esValue.val)                             // Set the query value
											                .operator(Operator.Or)     // Set the operator to "OR"
											)
									);
								}
								//要高亮，就设置处理高亮
								if( esValue.isHighlight ) {
									highlightmap.put(in, true);
									if( esValue.highlightLen != null ) {
										highlighter = highlighter.fragmentSize(esValue.highlightLen)
												.fields(in, highlightFieldBuilder -> highlightFieldBuilder);
									} else {
										highlighter = highlighter.fields(in, hb -> hb);
									}
								}
							} else {
								boolQueryBuilder.must(
								        queryBuilder -> queryBuilder.exists(                  // Start of the nested 'exists' query builder
								                termQueryBuilder -> termQueryBuilder          // Configure the 'exists' query
								                        .field(in)             // Set the field to check for existence
								        )
								);
							}
						}
					}
					
					//解析should
					if( should_attribute_map != null ) {
						for(String in : should_attribute_map.keySet()) {
							FtsKeyB esValue = should_attribute_map.get(in);
							should_count++;//有多少should条件，大于0，就要给boolQueryBuilder计算minimumShouldMatch
							if( StringUtils.isNotBlank(esValue.val) ) {
								if( esValue.isAnd ) {
									boolQueryBuilder.should(
											queryBuilder -> queryBuilder.match(              // Start of the nested query builder
											        matchQueryBuilder -> matchQueryBuilder   // Start of the match query builder
											                .field(in)                       // Set the field
											                .query(esValue.val)                             // Set the query value
											                .operator(Operator.And)     // Set the operator to "AND"
											)
									);
								} else {
									boolQueryBuilder.should(
											queryBuilder -> queryBuilder.match(              // Start of the nested query builder
											        matchQueryBuilder -> matchQueryBuilder   // Start of the match query builder
											                .field(in)                       // Set the field
											                .query(esValue.val)                             // Set the query value
											                .operator(Operator.Or)     // Set the operator to "OR"
											)
									);
								}
								//要高亮，就设置处理高亮
								if( esValue.isHighlight ) {
									highlightmap.put(in, true);
									if( esValue.highlightLen != null ) {
										highlighter = highlighter.fragmentSize(esValue.highlightLen)
												.fields(in, highlightFieldBuilder -> highlightFieldBuilder);
									} else {
										highlighter = highlighter.fields(in, hb -> hb);
									}
								}
							} else {
								boolQueryBuilder.should(
								        queryBuilder -> queryBuilder.exists(                  // Start of the nested 'exists' query builder
								                termQueryBuilder -> termQueryBuilder          // Configure the 'exists' query
								                        .field(in)             // Set the field to check for existence
								        )
								);
							}
						}
					}
					
					//解析must_not
					if( must_not_attribute_map != null ) {
						for(String in : must_not_attribute_map.keySet()) {
							FtsKeyB esValue = must_not_attribute_map.get(in);
							if( StringUtils.isNotBlank(esValue.val) ) {
								if( esValue.isAnd ) {
									boolQueryBuilder.mustNot(
											queryBuilder -> queryBuilder.match(              // Start of the nested query builder
											        matchQueryBuilder -> matchQueryBuilder   // Start of the match query builder
											                .field(in)                       // Set the field
											                .query(esValue.val)                             // Set the query value
											                .operator(Operator.And)     // Set the operator to "AND"
											)
									);
								} else {
									boolQueryBuilder.mustNot(
											queryBuilder -> queryBuilder.match(              // Start of the nested query builder
											        matchQueryBuilder -> matchQueryBuilder   // Start of the match query builder
											                .field(in)                       // Set the field
											                .query(esValue.val)                             // Set the query value
											                .operator(Operator.Or)     // Set the operator to "OR"
											)
									);
								}
							} else {
								boolQueryBuilder.mustNot(
								        queryBuilder -> queryBuilder.exists(                  // Start of the nested 'exists' query builder
								                termQueryBuilder -> termQueryBuilder          // Configure the 'exists' query
								                        .field(in)             // Set the field to check for existence
								        )
								);
							}
						}
					}
				}
			}
			
			// When must clauses are present, Elasticsearch treats should clauses as optional and
			// uses them only for scoring; a minimum of 1 makes at least one of them required in
			// every case.
			if( should_count > 0 ) {
				boolQueryBuilder.minimumShouldMatch("1");//or 至少有一个满足
			}
			
			// Both branches send the same query, search type and paging. Paging is 1-based: from
			// is (page_number - 1) * row_count_per_page, so page 3 with 20 rows per page skips 40
			// hits and returns hits 41 to 60.
			SearchResponse<?> response;
			// The highlight section is attached only when some field asked for it.
			if( !highlightmap.isEmpty() ) {
				Highlight hl = highlighter.build();
				// A blank objectName searches "_all", all indices the client may read. The source
				// is read as a HashMap so hits can be edited in place below.
				response = client.search( searchRequestBuilder -> searchRequestBuilder
						.index(StringUtils.defaultIfBlank(objectName, "_all"))
						.query( queryBuilder -> queryBuilder
								.bool( boolQueryBuilder.build() )
						)
						.highlight(hl)
						.searchType(SearchType.QueryThenFetch)
						.from((page_number - 1) * row_count_per_page)
						.size(row_count_per_page)
				, HashMap.class);
			} else {
				response = client.search(searchRequestBuilder -> searchRequestBuilder
			            .index(StringUtils.defaultIfBlank(objectName, "_all"))
			            .query(queryBuilder -> queryBuilder
			                .bool(boolQueryBuilder.build())
			            )
						.searchType(SearchType.QueryThenFetch)
						.from((page_number - 1) * row_count_per_page)
						.size(row_count_per_page)
			     , HashMap.class );
			}
			
			// By default Elasticsearch counts total hits exactly only up to 10,000, so above that
			// rowNum is a lower bound rather than the exact count.
			HitsMetadata<?> hits = response.hits();
			SsLog.print("共搜索到：" + hits.total().value() + "条数据");
			//set totalHits
			result.rowNum = hits.total().value();
			
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Hit<?> hit : hits.hits()) {
				// Sources are requested as HashMap, so the cast holds and the map can be changed
				// in place. The index name is stored under "_type", overwriting any source field
				// of that name.
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) hit.source();
				// the object (index) of the hit, which the mixed search reads as "_type"
				map.put("_type", hit.index());
				// For each highlighted field also present in the source, the stored value is
				// replaced by the list of marked-up fragment strings, so callers see a list
				// instead of the original value.
				for(String key : highlightmap.keySet()) {
					if( hit.highlight().get(key) != null && map.containsKey(key) ) {
						map.put(key, hit.highlight().get(key));
					}
				}
				list.add(map);
			}
			result.resultList = list;
			return result;
		} catch( Exception e ) {
			log4j.error("Fts.doSel( 异常", e);
			return null;
		}
	}

	/**
	 * Fetches one document by id from the given index. Unlike doSel, client errors propagate to
	 * the caller. A found document yields rowNum 1 and a one-element list; otherwise rowNum is 0
	 * and resultList keeps whatever FtsResultB starts with. With no connection it returns null.
	 */
	public FtsResultB doSelById(String objectId, String index) throws ElasticsearchException, IOException {
		if( conn == null ) {
			SsLog.log("没有连接 FTS");
			return null;
		}

		FtsResultB result = new FtsResultB();
		ElasticsearchClient client = conn;
		GetResponse<?> response = client.get(
		        builder -> builder.index(index).id(objectId),
		        Map.class
		);
		if( response.found() ) {
			SsLog.print("找到了：" + index + "." + objectId);
			result.rowNum = 1;
			
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) response.source();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			list.add(map);
			
			result.resultList = list;
			
		} else {
			result.rowNum = 0;
		}
		
		return result;
	}

	/**
	 * Deletes one document by id and writes the response to the log. The result is true when the
	 * response carries a non-blank document id; it is false when there is no connection or when an
	 * exception was logged.
	 */
	public boolean doDelById(String objectId, String index) {
		if( conn == null ) {
			SsLog.log("没有连接 FTS");
			return false;
		}
		
		try {
			ElasticsearchClient client = conn;
			DeleteResponse response = client.delete(
			        builder -> builder.index(index).id(objectId)
			);
			SsLog.print(response.toString());
			return StringUtils.isNotBlank(response.id());
		} catch( Exception e ) {
			log4j.error("Fts.doDel() 异常", e);
			return false;
		}
	}

	/**
	 * Partially updates a document: the fields in datas are merged into the stored source, and all
	 * other fields keep their values. Elasticsearch rejects an update of a document that does not
	 * exist, which ends in the catch and a false result.
	 */
	public boolean doUpdById(String objectId, Map<String, Object> datas, String index) {
		if( conn == null ) {
			SsLog.log("没有连接 FTS");
			return false;
		}
		
		try {
			ElasticsearchClient client = conn;
			UpdateResponse<?> response = client.update(
			        builder -> builder.index(index)
			            .id(objectId)
			            .doc(datas),
			        		Map.class
			);
			return StringUtils.isNotBlank(response.id());
		} catch( Exception e ) {
			log4j.error("Fts.doUpd() 异常", e);
			return false;
		}
	}
	
	/**
	 * Stores attributeMap as the whole source of the document with id objectId, replacing rather
	 * than merging any existing document with that id. Success means a non-blank id in the
	 * response; errors are logged and give false.
	 */
	public boolean doIns(String objectId, Map<String, Object> attributeMap, String index) {
		if( conn == null ) {
			SsLog.log("没有连接 FTS");
			return false;
		}
		
		try {
			ElasticsearchClient client = conn;
			IndexResponse response = client.index(
			        builder -> builder.index(index)
			            .id(objectId)
			            .document(attributeMap)
			);
			return StringUtils.isNotBlank(response.id());
		} catch( Exception e ) {
			log4j.error("Fts.doIns() 异常", e);
			return false;
		}
	}

	/**
	 * Creates an index with the field mapping documentMap plus analysis settings that those
	 * mappings may name. Failures, such as an index that already exists, propagate as exceptions;
	 * the return value is the server's acknowledgement flag.
	 */
	public boolean doMakeIdx(String index, Map<String, Property> documentMap) throws IOException {
		if( conn == null ) {
			SsLog.log("没有连接 FTS");
			return false;
		}
		
		ElasticsearchClient client = conn;
		// The filter "syn" reads synonym rules from a file path resolved on the server, relative
		// to its config directory. The analyzer "ik_syn_smart" chains the ik_smart tokenizer with
		// that filter. That tokenizer is not built into Elasticsearch, so creation needs a server
		// that provides it.
		CreateIndexResponse createIndexResponse = client.indices().create(createIndexBuilder -> createIndexBuilder
		        .index(index)
		        .settings(s -> s.analysis(a -> a.filter("syn",
		                        f -> f.definition(d -> d.synonym(
		                        	ss -> ss.synonymsPath("ik/my_syn.dic")
		                        ))
		                )
		                .analyzer("ik_syn_smart", ff -> ff.custom(
		                		cc -> cc.filter("syn")
		                		.tokenizer("ik_smart")
		                ))
		        ))
		        .mappings(mappings -> mappings
		                .properties(documentMap)
		        )
		);
		
		boolean acknowledged = createIndexResponse.acknowledged();
		
	    SsLog.print("acknowledged = " + acknowledged);
		
	    return acknowledged;
	}
	
	/**
	 * Drops an index. An index that hasIdx reports as absent counts as already deleted, and the
	 * method returns true without sending a delete request.
	 */
	public boolean doDelIdx(String index) throws Exception {
		if( !hasIdx(index) ) {
			return true;
		}
		
		if( conn == null ) {
			SsLog.log("没有连接 FTS");
			return false;
		}
		
		ElasticsearchClient client = conn;
		DeleteIndexResponse deleteIndexResponse = client.indices().delete( index1 -> index1.index(index) );
		boolean acknowledged = deleteIndexResponse.acknowledged();
		
	    SsLog.print("acknowledged = " + acknowledged);
	    
	    return acknowledged;
	}

	/**
	 * Asks whether any document in index holds the given value in one field, by running doSel with
	 * a single must condition and a page size of 1, since only the total count matters. The
	 * field's mapping type decides the match: a keyword field needs an exact term, a text field
	 * gets a match query. A null result from doSel counts as no row.
	 */
	public boolean hasRow(String ft_into_tb_attribute_name, String ft_into_tb_attribute_attrval, String index) {
		Map<String,FtsKeyB> must = new HashMap<String, FtsKeyB>();
		FtsKeyB ev = new FtsKeyB();
		ev.val = ft_into_tb_attribute_attrval;
		must.put(ft_into_tb_attribute_name, ev);
		
		try {
		    // The empty should and must_not maps add no clauses, so the should minimum is not
		    // applied.
		    FtsResultB R = this.doSel(index, must, Collections.emptyMap(), Collections.emptyMap(), 1, 1);
		    return ((R != null) && (R.rowNum > 0));
		} catch (IOException e) {
			log4j.error("Fts.hasRow( 异常", e);
		}
		return false;
	}
	
	/**
	 * Existence check by id through a get request; client errors propagate, and no connection
	 * gives false.
	 */
	public boolean hasRowById(String objectId, String index) throws ElasticsearchException, IOException {
		if( conn == null ) {
			SsLog.log("没有连接 FTS");
			return false;
		}

		ElasticsearchClient client = conn;
		GetResponse<?> response = client.get(
		        builder -> builder.index(index).id(objectId),
		        Map.class
		);
		return response.found();
	}
	
	/**
	 * Asks the server whether the index exists through the indices exists call; with no connection
	 * it logs and gives false.
	 */
	public boolean hasIdx(String index) throws ElasticsearchException, IOException {
		if( conn == null ) {
			SsLog.log("没有连接 FTS");
			return false;
		}
		
		ElasticsearchClient client = conn;
		BooleanResponse response = client.indices().exists(builder -> builder.index(index));
		return response.value();
	}

	/**
	 * Reachability probe: true only when the info call succeeds and reports a non-blank cluster
	 * uuid. Errors are logged and give false instead of propagating, unlike chkConn.
	 */
	public boolean hasFts() {
		if( conn == null ) {
			SsLog.log("没有连接 FTS");
			return false;
		}
	
		ElasticsearchClient client = conn;
		InfoResponse info = null;
		try {
			info = client.info();
		} catch (ElasticsearchException | IOException e) {
			log4j.error("Fts.hasFts() 异常", e);
		}
		
		return (info != null) && StringUtils.isNotBlank(info.clusterUuid());
	}
	
	/** 创建链接（从连接池获取）
	 * 
	 * @return
	 */
	public static Fts makeConn() {
		// If the borrow fails, the instance is still returned but without a connection, so its
		// operations log and give null or false.
		Fts gdba = new Fts();
		gdba.initConn();
		return gdba;
	}
	
	/**
	 * borrowed is set only after a successful borrow, so close() returns to the pool exactly the
	 * clients that came from it.
	 */
	private void initConn() {
		try {
			this.conn = (ElasticsearchClient) AppB.ftsPool.borrowObject();
			this.borrowed = true;
		} catch (Exception e) {
            log4j.error("Fts.initConn() 异常", e);
		}
	}
	
	/**
	 * Returns a borrowed client to the pool, or closes the transport of a privately built one,
	 * which also closes its REST client. Setting the field to null makes a second close() do
	 * nothing and leaves later calls without a connection.
	 */
	@Override
	public void close() {
		if( this.conn != null ) {
			if( borrowed ) {
				AppB.ftsPool.returnObject(this.conn);
			} else {
				try {
					this.conn._transport().close();
				} catch (IOException e) {
					log4j.error("Fts.close() 异常", e);
				}
			}
			conn = null;
		}
	}

	/**
	 * Like hasFts, but client errors are rethrown after logging. A caller can then tell an
	 * unreachable server, which throws, from a missing connection, which gives false.
	 */
	public boolean chkConn() throws IOException {
		if( conn == null ) {
			return false;
		}

		InfoResponse info;
		try {
			info = conn.info();
		} catch (ElasticsearchException | IOException e) {
			log4j.error("Fts.chkConn() 异常", e);
			throw e;
		}
		
		return StringUtils.isNotBlank(info.clusterUuid());
	}
	
	/** 创建链接
	 * 
	 * @param connInfo 连接参数info
	 */
	public static Fts makeConn(FtsConnB connInfo) {
		// The client built here belongs to this instance and borrowed stays false, so close()
		// shuts it down instead of handing it to the pool.
		Fts gdba = new Fts();
		gdba.initConn(connInfo);
		return gdba;
	}
	
	/**
	 * Builds a REST client for connInfo.ip and port with basic authentication. An HttpHost without
	 * a scheme means plain http. No request is sent here, so wrong settings only show up on the
	 * first call.
	 */
	private void initConn(FtsConnB connInfo) {
		  final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		  // AuthScope.ANY offers these credentials to any host and realm that challenges the
		  // client.
		  credentialsProvider.setCredentials(AuthScope.ANY,
		      new UsernamePasswordCredentials(connInfo.userName, connInfo.pwd));

		  RestClientBuilder builder = RestClient.builder(
		  new HttpHost(connInfo.ip, connInfo.port)).setHttpClientConfigCallback(
		      new RestClientBuilder.HttpClientConfigCallback() {
		        @Override
		        public HttpAsyncClientBuilder customizeHttpClient( HttpAsyncClientBuilder httpClientBuilder) {
		          return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
		        }
		      });
		  // The Jackson mapper wrapped around this REST client converts request and response
		  // bodies, including the Map sources used by the other methods.
		  RestClient restClient = builder.build();
		  
		  // 使用Jackson映射器创建传输对象
		  ElasticsearchTransport transport = new RestClientTransport(restClient, new JacksonJsonpMapper());
		  
		  // 使用传输对象创建API客户端
		  this.conn = new ElasticsearchClient(transport);
	}
	
}

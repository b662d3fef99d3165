package com.ai.bayes.server.search;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.util.QueryBuilder;

/**
 * One shared in-memory Lucene index of text fields by key. Each entry of a field is stored as
 * "key(&lt;id&gt;) &lt;content&gt;", so the entries of one key are found and removed by that prefix;
 * the content alone is analysed for search. Searches read the writer's uncommitted state.
 */
public class LuceneSearch {
	private static final Log m_log = LogFactory.getLog(LuceneSearch.class);
	/**
	 * Created eagerly: a failure in the constructor surfaces as an ExceptionInInitializerError
	 * when the class loads.
	 */
	private static final LuceneSearch m_instance = new LuceneSearch();
	private static final String KEY = "key";
	private static final String TEXT = "_text";

	private final StandardAnalyzer m_analyzer = new StandardAnalyzer();
	private final IndexWriter m_writer;

	private LuceneSearch() {
		try {
			// The index lives in memory only and is lost on restart. It is never committed;
			// readers opened from the writer see its adds and deletes.
			m_writer = new IndexWriter(new ByteBuffersDirectory(), new IndexWriterConfig(m_analyzer));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static LuceneSearch getInstance() {
		return m_instance;
	}

	/**
	 * Adds one entry per field, fields[i] holding contents[i].
	 */
	public void addEntries(Long key, String[] fields, String[] contents) throws Exception {
		// contents must have at least as many elements as fields, or this throws; extra contents
		// are ignored.
		for (int i = 0; i < fields.length; i++) {
			Document doc = new Document();
			// Stored but not indexed; it is only read back as the hit's key. A null key throws
			// when unboxed.
			doc.add(new StoredField(KEY, key));
			// Not analysed, so the whole "key(12) text" is one term that PrefixQuery can match.
			doc.add(new StringField(fields[i], KEY + "(" + key + ") " + contents[i], Field.Store.YES));
			// The analysed copy is used only for search and is not stored.
			doc.add(new TextField(fields[i] + TEXT, contents[i], Field.Store.NO));
			m_writer.addDocument(doc);
		}
	}

	/**
	 * Removes the entries of the field whose stored text starts with the prefix, e.g. "key(12)".
	 */
	public void removeEntryThatStartsWith(String field, String prefix) throws Exception {
		// Include the closing bracket: "key(1" would also remove key(12) and key(100).
		m_writer.deleteDocuments(new PrefixQuery(new Term(field, prefix)));
	}

	/**
	 * Keys of the entries of the field whose content holds all words of the text, best first.
	 */
	public List<Long> getKeysForField(String field, String text, int hits) {
		List<Long> keys = new ArrayList<Long>();
		// QueryBuilder gives null when the text yields no tokens, e.g. only punctuation. MUST
		// requires every word.
		Query query = new QueryBuilder(m_analyzer).createBooleanQuery(field + TEXT, text, BooleanClause.Occur.MUST);
		if (query == null) {
			return keys;
		}
		// Opening from the writer makes each search see the latest changes; the reader is closed
		// afterwards.
		try (DirectoryReader reader = DirectoryReader.open(m_writer)) {
			IndexSearcher searcher = new IndexSearcher(reader);
			// Lucene rejects a hits value of 0 or less; the catch below then yields an empty list.
			for (ScoreDoc scoreDoc : searcher.search(query, hits).scoreDocs) {
				// A key appears once per matching entry, so adding the same key twice without
				// removal returns it twice.
				keys.add(searcher.storedFields().document(scoreDoc.doc).getField(KEY).numericValue().longValue());
			}
		} catch (Exception e) {
			m_log.error("search " + field + " for " + text + " failed: " + e.getMessage());
		}
		return keys;
	}
}

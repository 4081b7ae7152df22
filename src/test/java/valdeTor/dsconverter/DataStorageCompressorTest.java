package valdeTor.dsconverter;

import static org.junit.jupiter.api.Assertions.*;

import FileIO.IndexedFileSet;
import FileIO.StreamFileSet;
import FileIO.StreamOutFile;

import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import application.QPSFile;

import com.elsano.qc.utils.Range;

import dataSource.DataStorage;
import dataSource.StreamHeader_V2;
import dataSource.buffers.SourceDataBufferList;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.FxTestSupport;

class DataStorageCompressorTest
{
	@Test
	void aRangeOfACompressedRecordingKeepsItsDenseAndSparseValues (@TempDir Path dir) throws Exception
	{
		FxTestSupport.settings ();
		DataStorage.getInstance ().getDataFormatVersion ().initialise ();
		File src = new File (dir.toFile (), "src");
		StreamHeader_V2 header = new StreamHeader_V2 (List.of ("version=2", "group=0,1000000", "Current,I1,mA", "Digital,D0,bit", "Voltage,V1,V"));
		IndexedFileSet writer = new IndexedFileSet (src.getPath () + File.separator, "data", header, 0, StreamFileIndexType.BUFFER, n -> { });
		SourceDataBufferList list = new SourceDataBufferList (header.getDetailsList (0), 0, 1000);
		double[] i1 = new double[1000];
		double[] d0 = new double[1000];
		double[] v1 = new double[1000];
		for (int k = 0; k < 1000; k++)
		{
			i1[k] = k * 0.25;
			d0[k] = (k / 30) % 2;
			v1[k] = k < 500 ? 3.5 : 5.0;
		}
		list.getSourceDataBuffer (0).setData (i1, 0, 1000);
		list.getSourceDataBuffer (1).setData (d0, 0, 1000);
		list.getSourceDataBuffer (2).setData (v1, 0, 1000);
		writer.writeDataList (list);
		writer.closeIndexRecord ();
		for (StreamOutFile outFile : writer.getOutFiles ()) outFile.closeRW ();
		writer.getStreamFileIndex ().close ();
		QPSFile.fromQPSFile (new File (src, "src.qps")).update (Map.of ("dsVersion", "2.2", "State", "TEMP"));

		// compressed whole (V1, nearly constant, becomes sparse floats), then a range of it saved
		File compressed = new File (dir.toFile (), "compressed");
		DataStorageCompressor whole = new DataStorageCompressor (src.getPath (), compressed.getPath (), null);
		assertTrue (whole.compress (), whole::getErrorMsg);
		File dst = new File (dir.toFile (), "dst");
		DataStorageCompressor compressor = new DataStorageCompressor (compressed.getPath (), dst.getPath (), false, new Range (100, 995), null);
		assertTrue (compressor.compress (), compressor::getErrorMsg);

		StreamFileIndex index = new StreamFileSet (dst.getPath ()).getStreamFileIndex ();
		assertEquals (100, index.getFirstRecordNumber ());
		assertEquals (896L, index.getNoRecords ());
		assertEquals ("FLOAT", index.header.getDetailsList (0).get (0).getChannelDataType ().dataTypeString ());
		StreamFileSet reader = new StreamFileSet (false, index, index.firstIndexRecord.getFileNameStrs ());
		// dense files start at the range's first record, sparse files keep record numbers
		SourceDataBufferList dense = reader.readData (new ArrayList<> (index.header.getDetailsList (0)), 0, 896);
		SourceDataBufferList sparse = reader.readData (new ArrayList<> (index.header.getDetailsList (0)), 100, 896);
		for (int k = 0; k < 896; k++)
		{
			assertEquals (i1[100 + k], dense.getSourceDataBuffer (0).getDataDouble ()[k], 1e-9, "I1 " + (100 + k));
			assertEquals (d0[100 + k], sparse.getSourceDataBuffer (1).getDataDouble ()[k], 1e-12, "D0 " + (100 + k));
			assertEquals (v1[100 + k], sparse.getSourceDataBuffer (2).getDataDouble ()[k], 1e-12, "V1 " + (100 + k));
		}
		reader.closeDataFilesRO ();
	}
}

package application;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QPSFileTest
{
	@Test
	void recordingQpsFileIsWrittenAndFoundAgainFromItsFolder( @TempDir Path dir )
	{
		QPSFile qps = QPSFile.fromQPSFile( new File( dir.toFile() , "rec.qps" ) );
		qps.update( Map.of( "Started" , "2026 12 15 10:20:30" , "State" , "persist" , "dsVersion" , "2.5" , "Other" , "x" ) );

		QPSFile again = QPSFile.fromQPSFileOrDir( dir.toFile() );
		assertEquals( "2026 12 15 10:20:30" , again.started() );
		assertTrue( again.isStatePersist() );
		assertEquals( 2.5 , again.dsVersionNumber() );
		assertEquals( 2026 , again.startedSavedTime().getYear() );
		assertFalse( again.read().containsKey( "Other" ) );
	}

	@Test
	void nonAsciiDeviceNameWrittenAtRecordingStartSurvivesASave( @TempDir Path dir ) throws Exception
	{
		// the recording's id file is written as text in the platform's charset when its stream starts
		File file = new File( dir.toFile() , "rec.qps" );
		Files.writeString( file.toPath() , "Device=Prüfstand 1\nState=TEMP\n" , Charset.defaultCharset() );
		QPSFile qps = QPSFile.fromQPSFile( file );
		Map< String , String > values = qps.read();
		values.replace( "State" , "PERSIST" );
		qps.update( values );

		assertEquals( "Prüfstand 1" , QPSFile.fromQPSFile( file ).read().get( "Device" ) );
		assertTrue( Files.readString( file.toPath() , Charset.defaultCharset() ).contains( "Device=Prüfstand 1" ) );
	}

	@Test
	void folderWithoutExactlyOneQpsFileAndWrongExtensionGiveNull( @TempDir Path dir )
	{
		assertNull( QPSFile.fromQPSDir( dir.toFile() ) );
		assertNull( QPSFile.fromQPSFile( new File( dir.toFile() , "rec.txt" ) ) );
	}
}

package Channels;

import application.chartWindow.tabPanes.controls.performance.DeviceStreamValidationRecords;

import com.google.common.util.concurrent.AtomicDouble;
import com.elsano.qc.utils.ScalableUnits;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.pairs.DoubleMinMax;
import com.elsano.qc.utils.pairs.GrpCh;
import com.elsano.qc.utils.triples.GrpChUnit;

import dataSource.ChannelDataSpecification;
import dataSource.DataStorage;
import dataSource.DeviceChannelStringId;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A channel's meta data. */
@XmlRootElement( name = "channel" )
public class ChannelInfoRecord {

    private static final Logger LOGGER = LoggerFactory.getLogger( ChannelInfoRecord.class );


    /**
     * Negative infinity compares equal to itself, unlike NaN, so the != tests in
     * commitMostRecentValue work. With a primitive double on the other side, the Double is unboxed
     * and compared by value, not by reference.
     */
    public static final Double NoValueAvailable = Double.NEGATIVE_INFINITY;

    public String name = "";

    private String shortName = "";

    private String group = "";

    public int dataPosition = -1;

    /**
     * Becomes the scalable units' max divisor in postXMLInit.
     */
    public long maxTValue;

    private BooleanProperty enabledProperty = new SimpleBooleanProperty( false );

    private final BooleanProperty visible = new SimpleBooleanProperty( true );

    private boolean deviceEnabled = true;

    private double maxLowerLimit = 1.0;

    private ScalableUnits scalableUnits;

    /** Determines if the channel is derived from the mainstream, or is from a user import */
    private ChannelSourceType channelSourceType = ChannelSourceType.MAINSTREAM;

    private boolean usePrefixStr = true;

    private int sortedGroupId;

    private int deviceGroupId;

    private long sampleTime_nS;

    private double mostRecentNewValue;

    /**
     * Starting at the sentinel means the first committed value is never diff-checked against a
     * previous one.
     */
    private final AtomicDouble mostRecentValue = new AtomicDouble( ChannelInfoRecord.NoValueAvailable );

    private final AtomicLong mostRecentRecNo = new AtomicLong( 0 );

    /**
     * The minimum starts at the largest double and the maximum at the most negative one, so the
     * first real value can replace both.
     */
    private final DoubleMinMax minMaxValue = new DoubleMinMax( Double.MAX_VALUE, -Double.MAX_VALUE );

    private ChannelDataType channelDataType = ChannelDataType.makeUnknown();

    private StorageType channelStorageType = StorageType.DENSE;

    @XmlElement( name = "channelDataSpecification" )
    private ChannelDataSpecification channelDataSpec = new ChannelDataSpecification();

    /** Keep a reference to the stream state to validate the incoming data. */
    private DeviceStreamValidationRecords deviceStreamValidationRecords = null;

    private int digitalChannelCount;

    /** This only gets incremented when digital channels are being zeroed. */
    private final AtomicInteger zerosCount = new AtomicInteger( 0 );

    /** This only gets incremented when digital channels are being oned. */
    private final AtomicInteger onesCount = new AtomicInteger( 0 );

    /** Set once a digital one has been seen; the digital pattern checks only start after that. */
    private final AtomicBoolean firstOneBeenSet = new AtomicBoolean( false );


    /**
     * Used when unmarshalling from XML. The name copies the still-empty shortName, and postXMLInit
     * fills in the rest.
     */
    public ChannelInfoRecord() {
        this.name = this.shortName;
        setSampleTime_nS( -1 );
        setScalableUnits( new ScalableUnits() );
        this.sortedGroupId = 0;
    }


    public ChannelInfoRecord( String name, String shortName, String units, String group, boolean enabled, ChannelSourceType channelSourceType, boolean usePrefixStr, long sampleTimeNS ) {
        this.name = name;
        this.shortName = shortName;
        setSampleTime_nS( sampleTimeNS );
        // Must precede setUsePrefixStr, which passes the flag on to scalableUnits.
        setScalableUnits( new ScalableUnits( units ) );
        setChannelSourceType( channelSourceType );
        setUsePrefixStr( usePrefixStr );
        setGroup( group );
        setEnabled( enabled );
    }


    public ChannelInfoRecord( String name, String units, String group, int idIdx, ChannelSourceType channelSourceType, boolean usePrefixStr, long sampleTimeNS ) {
        this.name = name;
        this.shortName = name;
        setSampleTime_nS( sampleTimeNS );
        setScalableUnits( new ScalableUnits( units ) );
        setChannelSourceType( channelSourceType );
        setUsePrefixStr( usePrefixStr );
        setGroup( group );
        setEnabled( true );
    }


    /** fields are [ group, name, units ] or [ group, name, units, usePrefixStr, maxTValue ]. */
    public ChannelInfoRecord( String[] fields, int nFields, int idIdx, ChannelSourceType channelSourceType, boolean usePrefixStr, long sampleTimeNS, int sortedGroupId ) {
        this.name = fields[ 1 ];
        this.shortName = this.name;
        setSampleTime_nS( sampleTimeNS );
        if ( nFields == 3 ) {
            setScalableUnits( new ScalableUnits( fields[ 2 ] ) );
        }
        if ( nFields == 5 ) {
            // Fallback when fields[4] does not parse. Parsing as a double and then dropping the
            // sign and fraction turns "-1500.7" into 1500 and also accepts "1e6".
            long maxTValue = 1000000L;
            try {
                maxTValue = ( long ) Math.abs( Double.parseDouble( fields[ 4 ] ) );
            } catch ( NumberFormatException exception ) {
                LOGGER.error( "Error parsing maxTValue for channel/group: {}/{}; maxTValue: {}", fields[ 1 ], fields[ 0 ], fields[ 4 ] );
            }
            setScalableUnits( new ScalableUnits( fields[ 2 ], maxTValue ) );
            setUsePrefixStr( Boolean.parseBoolean( fields[ 3 ] ) );
        }
        this.sortedGroupId = sortedGroupId;
        setChannelSourceType( channelSourceType );
        // Applied after the five-field branch, so this argument replaces the flag read from
        // fields[3].
        setUsePrefixStr( usePrefixStr );
        setGroup( fields[ 0 ] );
        setEnabled( true );
    }


    /**
     * Call after unmarshalling. It rebuilds the units from the bound values, fills an empty short
     * name and empty short units from the full ones, forces the channel enabled and sets the
     * sample period.
     */
    public void postXMLInit( int deviceHeaderVersion, long samplePeriod_nS ) {
        scalableUnits.setBaseUnits( getUnits() );
        scalableUnits.setMaxDivisor( getMaxTValue() );
        if ( this.shortName.isEmpty() ) {
            this.shortName = this.name;
        }
        if ( getShortUnits().isEmpty() ) {
            setShortUnits( getUnits() );
        }
        setSampleTime_nS( samplePeriod_nS );
        setEnabled( true );
        // Must run after unmarshalling has filled channelDataSpec, since the type comes from its
        // type name.
        assignChannelDataType();
    }


    private void assignChannelDataType() {
        this.channelDataType = new ChannelDataType( this.channelDataSpec );
    }


    public String getUnitsStringFor( double scaleFactor ) {
        return scalableUnits.getUnitsStringFor( scaleFactor );
    }


    public String getUnits() {
        return this.scalableUnits.getUnits();
    }


    public void setUnits( String units ) {
        this.scalableUnits.setUnits( units );
    }


    public String getShortUnits() {
        return this.scalableUnits.getShortUnits();
    }


    public void setShortUnits( String shortUnits ) {
        this.scalableUnits.setShortUnits( shortUnits );
    }



    public boolean isEnabled() {
        return getEnabledProperty().get();
    }


    public void setEnabled( boolean enabled ) {
         getEnabledProperty().set( enabled );
    }


    public boolean isDeviceEnabled() {
        return this.deviceEnabled;
    }


    public void setDeviceEnabled( boolean deviceEnabled ) {
        this.deviceEnabled = deviceEnabled;
    }


    public boolean isVisible() {
        return this.visible.get();
    }


    public void setVisible( boolean visible ) {
        this.visible.set( visible );
    }


    public BooleanProperty getVisibleProperty() {
        return this.visible;
    }


    public BooleanProperty getEnabledProperty() {
        return this.enabledProperty;
    }


    private void setEnabledProperty( BooleanProperty enabledProperty ) {
        this.enabledProperty = enabledProperty;
    }


    public ChannelSourceType getChannelSourceType() {
        return this.channelSourceType;
    }


    public void setChannelSourceType( ChannelSourceType channelSourceType ) {
        this.channelSourceType = channelSourceType;
    }


    public boolean isUserChannel() {
        return this.channelSourceType == ChannelSourceType.USER_DATA;
    }


    public boolean isUsePrefixStr() {
        return this.usePrefixStr;
    }


    public void setUsePrefixStr( boolean usePrefixStr ) {
        this.usePrefixStr = usePrefixStr;
        this.scalableUnits.setUsePrefixStr( usePrefixStr );
    }


    public void forceBaseUnits( String baseUnitsStr ) {
        this.scalableUnits.forceBaseUnits( baseUnitsStr );
    }


    public ScalableUnits getScalableUnits() {
        return this.scalableUnits;
    }


    private void setScalableUnits( ScalableUnits scalableUnits ) {
        this.scalableUnits = scalableUnits;
    }


    /**
     * Built from the units string only. The prefix flag, max divisor and forced base units of this
     * instance are not carried over.
     */
    public ScalableUnits copyScalableUnits() {
        return new ScalableUnits( this.scalableUnits.getUnits() );
    }


    /**
     * Case-sensitive, unlike isSameGroupChannel.
     */
    public boolean stringIdMatches( DeviceChannelStringId stringId ) {
        return stringId.getGroup().equals( getGroup() ) && stringId.getName().equals( this.name );
    }


    public DeviceChannelStringId getStringId() {
        return new DeviceChannelStringId( getGroup(), this.name );
    }


    @Override
    public String toString() {
        return getGroup() + ":" + this.name;
    }


    public String getName() {
        return this.name;
    }


    public void setSortedGroupId( int groupId ) {
        this.sortedGroupId = groupId;
    }


    public int getSortedGroupId() {
        return this.sortedGroupId;
    }


    public int getDeviceGroupId() {
        return this.deviceGroupId;
    }


    public void setDeviceGroupId( int deviceGroupId ) {
        this.deviceGroupId = deviceGroupId;
    }


    public String getGroup() {
        return this.group;
    }


    public void setGroup( String groupName ) {
        this.group = groupName;
    }


    public String getShortName() {
        return this.shortName;
    }


    public void setShortName( String shortName ) {
        this.shortName = shortName;
    }


    public String getChannel() {
        return this.name;
    }


    public void setChannel( String channel ) {
        this.name = channel;
    }


    public GrpCh grpCh() {
        return new GrpCh( this.group, this.name );
    }


    public GrpChUnit grpChUnit() {
        return new GrpChUnit( this.group, this.name, getUnits() );
    }


    /**
     * Decided by the group name alone, ignoring case.
     */
    public boolean isDigital() {
        return this.group.equalsIgnoreCase( "Digital" );
    }


    public double getMaxLowerLimit() {
        return this.maxLowerLimit;
    }


    public void setMaxLowerLimit( double maxLowerLimit ) {
        this.maxLowerLimit = maxLowerLimit;
    }


    public long getSampleTime_nS() {
        return this.sampleTime_nS;
    }


    public void setSampleTime_nS( long sampleTime_nS ) {
        this.sampleTime_nS = sampleTime_nS;
    }


    /**
     * Stages a value without publishing it; getMostRecentValue returns it only after
     * updateMostRecentValue. Min/max is updated here and again on publish.
     */
    public void setMostRecentNewValue( double value ) {
        this.mostRecentNewValue = value;
        this.minMaxValue.updateMinMax( value );
    }


    public void updateMostRecentValue() {
        this.mostRecentValue.set( this.mostRecentNewValue );
        this.minMaxValue.updateMinMax( this.mostRecentNewValue );
    }


    public double getMostRecentValue() {
        return this.mostRecentValue.get();
    }


    public long getMostRecentRecNo() {
        return this.mostRecentRecNo.get();
    }


    public void setMostRecentRecNo( long recNo ) {
        this.mostRecentRecNo.set( recNo );
    }


    public void incrementMostRecentRecNo() {
        this.mostRecentRecNo.incrementAndGet();
    }


    public DoubleMinMax getMinMaxValue() {
        return this.minMaxValue;
    }


    /** Validates the new value against the previous one when stream validation is enabled, then commits it. */
    public void commitMostRecentValue() {
        if ( this.deviceStreamValidationRecords != null ) {
            this.deviceStreamValidationRecords.incrementValuesProcessedCount( this );
            final double previous = this.mostRecentValue.get();
            final double next = this.mostRecentNewValue;
            // The record number this value will carry once incrementMostRecentRecNo runs below.
            long recNo = this.mostRecentRecNo.get() + 1;
            // Multi-channel digital data must repeat a single 1 followed by exactly
            // digitalChannelCount-1 zeros; with 4 channels that is 1,0,0,0,1. Checks start only
            // after the first 1, so leading zeros are never flagged.
            if ( isDigital() && ( this.digitalChannelCount > 1 ) && ( next != ChannelInfoRecord.NoValueAvailable ) ) {
                if ( next == 0 ) {
                    this.zerosCount.incrementAndGet();
                } else {
                    this.onesCount.incrementAndGet();
                }
                if ( this.firstOneBeenSet.get() ) {
                    final int consecutiveZeroes = this.zerosCount.get();
                    final int consecutiveOnes = this.onesCount.get();
                    // Catches a 1 that arrives after too few zeros; with 4 channels, 1,0,1 fails
                    // here.
                    if ( ( next == 1 ) && ( consecutiveZeroes > 0 ) && ( consecutiveZeroes < this.digitalChannelCount - 1 ) ) {
                        this.deviceStreamValidationRecords.addErrorRecord( this, recNo );
                    }
                    // Catches too many zeros; with 4 channels, the fourth zero in a row fails.
                    if ( consecutiveZeroes > this.digitalChannelCount - 1 ) {
                        this.deviceStreamValidationRecords.addErrorRecord( this, recNo );
                    }
                    // Catches two ones in a row, since only a zero clears onesCount.
                    if ( consecutiveOnes > 1 ) {
                        this.deviceStreamValidationRecords.addErrorRecord( this, recNo );
                    }
                }
                // Resets follow the checks so that a 1 is still judged against the zero run before
                // it.
                if ( next == 0 ) {
                    this.onesCount.set( 0 );
                } else {
                    this.firstOneBeenSet.set( true );
                    this.zerosCount.set( 0 );
                }
            } else if ( ( previous != ChannelInfoRecord.NoValueAvailable ) && ( next != ChannelInfoRecord.NoValueAvailable ) ) {
                final double diff = Math.abs( next - previous );
                if ( ( diff != 1.0 ) && ( diff != this.channelDataSpec.getGreatestDataDiff() ) ) {
                    this.deviceStreamValidationRecords.addErrorRecord( this, recNo );
                }
            }
        }
        // Must follow validation, which reads the previous value before it is overwritten.
        updateMostRecentValue();
        incrementMostRecentRecNo();
    }


    /**
     * Skips validation and takes the record number from the caller instead of incrementing it.
     */
    public void commitMostRecentValue( long recNo ) {
        updateMostRecentValue();
        setMostRecentRecNo( recNo );
    }


    public long getMaxTValue() {
        return this.maxTValue;
    }


    public ChannelDataType getChannelDataType() {
        return this.channelDataType;
    }


    public void setChannelDataType( ChannelDataType channelDataType ) {
        this.channelDataType = channelDataType;
    }


    public StorageType getChannelStorageType() {
        return this.channelStorageType;
    }


    public void setChannelStorageType( StorageType channelStorageType ) {
        this.channelStorageType = channelStorageType;
    }


    public int getValueTyeBytes() {
        return this.channelDataType.dataSizeBytes();
    }


    /**
     * Depends on the data format version currently held by the DataStorage singleton.
     */
    public void setDataTypeFromGroup( String group ) {
        this.channelDataType = DataStorage.getInstance().getDataFormatVersion().dataTypeFromGroup( group );
    }


    public boolean isSameGroupChannel( ChannelInfoRecord other ) {
        if ( other == null ) {
            return false;
        }
        return this.name.equalsIgnoreCase( other.name ) && this.group.equalsIgnoreCase( other.group );
    }


    public void setDeviceStreamValidationRecords( DeviceStreamValidationRecords deviceStreamValidationRecords, int digitalChannelCount ) {
        // The channel count is stored even when allowChannel rejects the channel; in that case the
        // validation reference keeps its previous value. A null argument throws.
        this.digitalChannelCount = digitalChannelCount;
        if ( deviceStreamValidationRecords.allowChannel( this ) ) {
            this.deviceStreamValidationRecords = deviceStreamValidationRecords;
        }
    }


    public String getChannelSource() {
        return this.channelDataSpec.source;
    }


    public boolean isStreamValidationEnabled() {
        return this.deviceStreamValidationRecords != null;
    }


    public DeviceStreamValidationRecords getDeviceStreamValidationRecords() {
        return this.deviceStreamValidationRecords;
    }


    /** The greatest difference expected between two consecutive samples of this channel. */
    public Double getMaxPossibleDataDiff() {
        return this.channelDataSpec.getGreatestDataDiff();
    }

}

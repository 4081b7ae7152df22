package Channels;

import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.NoValueAvailable;

import dataSource.ChannelDataSpecification;

import java.util.Objects;

/**
 * Wraps a DataType. Equality and hash follow the wrapped constant, and the no-argument constructor
 * gives DOUBLE.
 */
public class ChannelDataType {

    private DataType dataType;

    public ChannelDataType() {
        this( DataType.DOUBLE );
    }

    public ChannelDataType( DataType dataType ) {
        this.dataType = dataType;
    }

    /**
     * Matching ignores case, and any unrecognised name, including an empty one, gives UNKNOWN
     * instead of throwing. A null name throws NullPointerException.
     */
    public ChannelDataType( String dataType ) {
        switch( dataType.toUpperCase() ) {
        case "BYTE":
            this.dataType = DataType.BYTE;
            break;
        case "SHORT":
            this.dataType = DataType.SHORT;
            break;
        case "INT":
            this.dataType = DataType.INT;
            break;
        case "LONG":
            this.dataType = DataType.LONG;
            break;
        case "FLOAT":
            this.dataType = DataType.FLOAT;
            break;
        case "DOUBLE":
            this.dataType = DataType.DOUBLE;
            break;
        default:
            this.dataType = DataType.UNKNOWN;
            break;
        }
    }

    /**
     * Takes the type name from the specification, so an unmatched name there also yields UNKNOWN.
     */
    public ChannelDataType( ChannelDataSpecification channelDataSpecification ) {
        this( channelDataSpecification.type );
    }

    public ChannelDataType( ChannelDataType object ) {
        this.dataType = object.dataType;
    }

    public DataType getDataType() {
        return this.dataType;
    }

    public void setDataType( DataType dataType ) {
        this.dataType = dataType;
    }

    public int dataSizeBytes() { return this.dataType.dataSizeBytes(); }

    public String dataTypeString() { return this.dataType.dataTypeString(); }

    public boolean isByte() { return this.dataType.isByte(); }

    public boolean isShort() { return this.dataType.isShort(); }

    public boolean isInt() { return this.dataType.isInt(); }

    public boolean isLong() { return this.dataType.isLong(); }

    public boolean isFloat() { return this.dataType.isFloat(); }

    public boolean isDouble() { return this.dataType.isDouble(); }

    public boolean isUnknown() { return this.dataType.isUnknown(); }

    /**
     * Compares the declaration order of the DataType constants, not their byte sizes, so
     * reordering that enum changes the result.
     */
    public boolean isGreaterThan( ChannelDataType other ) {
        return this.dataType.ordinal() > other.dataType.ordinal();
    }

    @Override
    public boolean equals( Object object ) {
        // Requires an exact class match, so a subclass instance never equals this one.
        if ( object == null || getClass() != object.getClass() )
            return false;
        ChannelDataType that = ( ChannelDataType ) object;
        return this.dataType == that.dataType;
    }

    @Override
    public int hashCode() { return Objects.hashCode( this.dataType ); }

    @Override
    public String toString() {
        return "ChannelDataType{" + " dataType=" + this.dataType + " }";
    }

    public static ChannelDataType makeByte() {
        return new ChannelDataType( DataType.BYTE );
    }

    public static ChannelDataType makeShort() {
        return new ChannelDataType( DataType.SHORT );
    }

    public static ChannelDataType makeInt() {
        return new ChannelDataType( DataType.INT );
    }

    public static ChannelDataType makeLong() {
        return new ChannelDataType( DataType.LONG );
    }

    public static ChannelDataType makeFloat() {
        return new ChannelDataType( DataType.FLOAT );
    }

    public static ChannelDataType makeDouble() {
        return new ChannelDataType( DataType.DOUBLE );
    }

    public static ChannelDataType makeUnknown() {
        return new ChannelDataType( DataType.UNKNOWN );
    }

    /**
     * These delegate to NoValueAvailable so this class and its callers share one sentinel per
     * primitive width.
     */
    public static byte byteNoValueAvailable() {
        return NoValueAvailable.byteNoValueAvailable();
    }

    public static short shortNoValueAvailable() {
        return NoValueAvailable.shortNoValueAvailable();
    }

    public static int intNoValueAvailable() {
        return NoValueAvailable.intNoValueAvailable();
    }

    public static long longNoValueAvailable() {
        return NoValueAvailable.longNoValueAvailable();
    }

    public static float floatNoValueAvailable() {
        return NoValueAvailable.floatNoValueAvailable();
    }

    public static double doubleNoValueAvailable() { return NoValueAvailable.doubleNoValueAvailable(); }

    public static boolean isNoValueAvailable( byte  value ) { return NoValueAvailable.isNAV( value ); }
    public static boolean isNoValueAvailable( short value ) { return NoValueAvailable.isNAV( value ); }
    public static boolean isNoValueAvailable( int   value ) { return NoValueAvailable.isNAV( value ); }
    public static boolean isNoValueAvailable( long  value ) { return NoValueAvailable.isNAV( value ); }
    public static boolean isNoValueAvailable( float value ) { return NoValueAvailable.isNAV( value ); }
    public static boolean isNoValueAvailable( double value ) { return NoValueAvailable.isNAV( value ); }

}

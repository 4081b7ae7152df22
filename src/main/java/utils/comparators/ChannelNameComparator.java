package utils.comparators;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Orders channel names the way people read them: runs of digits compare as numbers ("ch2" before
 * "ch10") and letter case is ignored, so names differing only in case compare equal.
 */
public class ChannelNameComparator implements Comparator<String>
{
    private static final String GROUP_SEPARATOR = " ~ ";

    private final ChannelNameOrdering ordering;

    public ChannelNameComparator()
    {
        this(ChannelNameOrdering.NATURAL_ORDERING);
    }

    public ChannelNameComparator(ChannelNameOrdering ordering)
    {
        this.ordering = ordering;
    }

    @Override
    public int compare(String a, String b)
    {
        if (ordering == ChannelNameOrdering.DEVICE_ORDERING)
        {
            int byGroup = naturalCompare(groupOf(a), groupOf(b));
            if (byGroup != 0)
            {
                return byGroup;
            }
            return naturalCompare(nameOf(a), nameOf(b));
        }
        return naturalCompare(a, b);
    }

    private static String nameOf(String label)
    {
        int pos = label.indexOf(GROUP_SEPARATOR);
        return pos < 0 ? label : label.substring(0, pos);
    }

    private static String groupOf(String label)
    {
        int pos = label.indexOf(GROUP_SEPARATOR);
        return pos < 0 ? "" : label.substring(pos + GROUP_SEPARATOR.length());
    }

    static int naturalCompare(String a, String b)
    {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length())
        {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb))
            {
                int endA = digitsEnd(a, i);
                int endB = digitsEnd(b, j);
                int byNumber = new BigInteger(a.substring(i, endA)).compareTo(new BigInteger(b.substring(j, endB)));
                if (byNumber != 0)
                {
                    return byNumber;
                }
                i = endA;
                j = endB;
            }
            else
            {
                int byChar = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
                if (byChar != 0)
                {
                    return byChar;
                }
                i++;
                j++;
            }
        }
        return Integer.compare(a.length() - i, b.length() - j);
    }

    private static int digitsEnd(String s, int start)
    {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end)))
        {
            end++;
        }
        return end;
    }
}

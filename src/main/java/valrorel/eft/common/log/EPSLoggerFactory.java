package valrorel.eft.common.log;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * <b>Logger factory - creates loggers of type EPSLogger.</b>
 *
 */
public class EPSLoggerFactory implements LoggerFactory
{
    /**
     * Create a new EPSLogger instance
     */
    public Logger makeNewLoggerInstance( LoggerContext ctx, String name )
    {
        // The context argument is not used; both overloads build an EPSLogger from the name alone.
        return new EPSLogger( name );
    }

    /**
     * Create a new EPSLogger instance
     */
    public Logger makeNewLoggerInstance( String name )
    {
        return new EPSLogger( name );
    }
}

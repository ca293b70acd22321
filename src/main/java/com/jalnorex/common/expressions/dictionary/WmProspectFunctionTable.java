/*
 * Resolves function names for a dictionary. The built-in prototypes are loaded at construction;
 * any other name is looked up in wm_function_signature on first use and cached. makeFunction is
 * the entry point: it checks the cache, falls back to getFunctionFromDB, and hands out a clone
 * carrying the caller's arguments, so the cached prototype itself is never changed. The connection
 * is shared state and must be set, through the constructor or setConnection, before a name outside
 * the cache is looked up.
 */
package com.jalnorex.common.expressions.dictionary;

import com.jalnorex.common.expressions.WmDictionaryException;
import com.jalnorex.common.expressions.WmExpDBFunctionNode;
import com.jalnorex.common.expressions.WmExpFunctionNode;
import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmExpNodeType;
import com.jalnorex.common.expressions.function.WmExpDataAvailBlock;
import com.jalnorex.common.expressions.function.WmExpDataAvailKPI;
import com.jalnorex.common.expressions.function.WmExpIsNullFunctionNode;
import com.jalnorex.common.expressions.function.aggregation.WmExpAggregationFactory;
import com.jalnorex.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The functions a database dictionary knows: the language's own (isnull and the two data
 * availability functions) and those whose signatures wm_function_signature holds. Both database
 * dictionaries read their functions through it.
 */
public class WmProspectFunctionTable
{
   /**
    * Maps a function name to its prototype node. It holds the built-ins and every function read
    * from the database, and entries are never removed.
    */
   HashMap           _functionTable = new HashMap();
   Connection  _connection = null;
   PreparedStatement _functionSelect = null;

   public WmProspectFunctionTable( Connection pPooledConnection )
   {
      _connection = pPooledConnection;
      addBuiltIns( _functionTable );
   }

   /**
    * Puts the prototypes of the language's own functions into table, under their names.
    */
   static void addBuiltIns( Map table )
   {
      WmExpFunctionNode[] builtIns = { new WmExpIsNullFunctionNode(), new WmExpDataAvailKPI(), new WmExpDataAvailBlock() };
      for (int i = 0; i < builtIns.length; ++i)
         table.put( builtIns[i].getName(), builtIns[i] );
   }

   public void setConnection( Connection pPooledConnection )
   {
      _connection = pPooledConnection;
   }

   public void clearConnection()
   {
      _connection = null;
      WmSqlUtil.closeStatement( _functionSelect );
      _functionSelect = null;
   }

   public WmExpNode makeFunction(String functionName, Vector argList, boolean inUDC) {
      WmExpFunctionNode result = null;
      try
      {
         // Built-ins are found here without a query, because the constructor put them in the
         // table.
         result = (WmExpFunctionNode)_functionTable.get( functionName );
         if (result == null)
         {
            result = getFunctionFromDB( functionName );
            if (result != null) {
               // Only found functions are cached, so a name the database does not know is queried
               // again on every call.
               _functionTable.put( functionName, result );
            }
         }

         // get a new copy of the function for this particular instance
         result = result.cloneFunction();

         // A null argList leaves the clone's arguments untouched.
         if ( argList != null ) {
            result.setArgList( argList );
         }

      }
      catch ( Exception e )
      {
         // Any failure in lookup, query or cloning becomes a null result, so the caller cannot
         // tell an unknown name from a database error.
         result = null;
      }

      return result;
   }

   public WmExpFunctionNode getFunctionFromDB(String functionName) throws SQLException, WmDictionaryException
   {
      WmExpFunctionNode result = null;

      if (_functionSelect == null) {
         String sql =
           "SELECT return_type, min_args, optional_args, function_type "
         + "  FROM wm_function_signature fs"
         + " WHERE fs.function_name = ? ";

         _functionSelect = _connection.prepareStatement( sql );
      }

      ResultSet rs = null;
      try
      {
         _functionSelect.setString( 1, functionName );
         rs = _functionSelect.executeQuery();
         // Only the first matching row is used; with no row, the result stays null.
         if (rs.next())
         {
            int index = 1;
            String returnTypeStr = rs.getString( index++ );
            int minArgs = rs.getInt( index++ );
            int optionalArgs = rs.getInt( index++ );
            // A NULL optional_args is reported as -1, the same value the data availability
            // built-ins pass for their optional count.
            if (rs.wasNull()) optionalArgs = -1;
            String functionType = rs.getString( index++ );

            WmExpNodeType returnType = WmExpNodeType.fromString( returnTypeStr );

            // Type "A" goes to the aggregation factory, which returns null for a name outside its
            // lists. Any other type becomes a plain database function with the signature's
            // argument counts.
            if (functionType.equals("A")) {
               result = WmExpAggregationFactory.make( functionName, returnType );
            } else
               result = new WmExpDBFunctionNode( functionName, returnType, minArgs, optionalArgs );
         }
      }
      finally
      {
         if (rs != null)
            rs.close();
         // The statement is closed and cleared after every lookup, so the next call prepares it
         // again on whatever connection is set at that time.
         WmSqlUtil.closeStatement( _functionSelect );
         _functionSelect = null;
      }
      return result;
   }
}

/*
 * Checked exception for the datamodel. Each constructor passes its message and cause straight to
 * Exception.
 */
package fr.unice.bioinfo.allonto.datamodel;

public class AllontoException extends Exception
	{
		public AllontoException()
			{
			}

		public AllontoException(String message)
			{
				super(message);

			}

		public AllontoException(Throwable cause)
			{
				super(cause);

			}

		public AllontoException(String message, Throwable cause)
			{
				super(message, cause);

			}


	}

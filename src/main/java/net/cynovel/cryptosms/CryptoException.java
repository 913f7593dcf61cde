package net.cynovel.cryptosms;

/**
 * Exceção utilizada para encapsular códigos que identificam cada uma das exceções
 * do sistema
 */
public final class CryptoException extends Exception
    {
    /**
     * Zero is the default when no code is given; callers identify the failure only through
     * getCode.
     */
    private int _code = 0;

    /**
     * Construtor
     * 
     */
    public CryptoException (int code)
        {
        super ();
        _code = code;
        }
    
    /**
     * Retorna o código da exceção
     * 
     */
    public final int getCode ()
        {
        return _code;
        }
    }

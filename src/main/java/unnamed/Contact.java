package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Contato com nome, contagem e flags dos grupos aos quais pertence
 */
public class Contact
	{
	static
        {
        String[] algorithms =
            {
            "AES", 
            "3DES"
            };
        }

	protected byte 		state;
	private String 		name;
	private int 		  iconIndex;
	private long 	  	flags;

    public static String nullToEmpty (String str)
        {
        if (str != null)
            return str;
        return "";
        }
    
    public String getLabel ()
        {
        if (name != null)
            return name;
        return "";
        }
    
    
    /**
     * True only when every bit of the group sequence is set in the contact flags.
     */
    private static boolean matchesFlags (Contact rec, RecordGroup recGroup)
        {
        // Verifica se as flags atendem
        return (recGroup.getSequence() == (rec.flags & recGroup.getSequence ()));    
        }
    
	// Distribui os contatos do grupo geral entre os grupos e indexa pelo nome
	public static void indexByName (RecordGroup everybody, Vector groups, Hashtable friendsTable)
		{
        Enumeration recs = everybody.elements ();
        // Obtem o próximo registro
        while (recs.hasMoreElements ())
            {
            Contact rec = null;
            try
                {
                rec = (Contact) recs.nextElement ();
                }
            catch (NoSuchElementException nsee)
                {
                // Erro impossível
                return;
                }

            // Determina os grupos aos quais pertence
            for (int gIdx = 1; gIdx < groups.size (); gIdx++)
                {
                // Seleciona o grupo de amigos
                RecordGroup group = (RecordGroup)groups.elementAt (gIdx);

                if (matchesFlags (rec, group))
                    {
                    // Registra o amigo no grupo
                    group.addRecord (rec);
                    }
                }
        
            // Indexa pelo nome
            friendsTable.put (rec.name, rec);
            }
        }
        
	public static long readSnapshot (InputStream is, Vector freeSequences, Vector groups) throws IOException 
		{
		// Lê a sequência
        long seq = readLong (is);
		// Lê o número de chaves
		int  freeCount = readInt (is);
		// Lista de chaves
        for (int l = 0; l < freeCount; l++)
            {
            // Lê a chave
            long sequence = readLong (is);
            // Registra a chave
            freeSequences.addElement (new Long (sequence));
            }

    // Lê o número de grupos
		int  groupCount = is.read ();
        for (int l = 0; l < groupCount; l++)
            {
            // Lê o grupo
            RecordGroup recGroup = new RecordGroup (is);
            // Recupera o ícone correto
            recGroup.setIcon (UiResources.getImage (recGroup.getImageIndex ()));
            // Inclui na lista de grupos
            groups.addElement (recGroup);
            }

		// Fecha o fluxo
		is.close ();

		// Retorna a sequência
		return seq;
        }

	public final void addFlags(long addFlags)
        {
        flags |= addFlags;
        }

	public final void clearFlags(long removeFlags)
        {
        flags &= ~removeFlags;
        }
	
	public final void setName (String name)
        {
        this.name = name;
        }
	
	public final String getName()
        {
        return name;
        }
	
	public final void setState (byte state)
        {
        this.state = state;
        }
	
	public final byte getState ()
        {
        return state;
        }
	
	public final void setIconIndex (int iconIndex)
        {
        this.iconIndex = iconIndex;
        }
	
	public final int getIconIndex ()
        {
        return iconIndex;
        }
	
  public final void updateMatching (Vector groups)
		{
    		// Grupos disponíveis
        Enumeration rgroups = groups.elements ();
        // para todos os elementos...
        while (rgroups.hasMoreElements ())
            {
            RecordGroup recGroup;
            // Tenta obter...
            try
            	{
                // Obtem o próximo grupo
                recGroup = (RecordGroup)rgroups.nextElement ();
            	}
            catch (NoSuchElementException nsee)
            	{
            	// Fim da enumeração
				return;      
            	}
            	
            // Se o registro se encaixa no grupo...
            if (matchesFlags (this, recGroup))
    			{
                recGroup.handleOperation (100, this, -1);
    			}
    		}
        }

	public final void applySelection(boolean[] selected, RecordGroup masterGroup, Vector groups)
    {
    // Redefine os grupos selecionados
    flags = 0;
    addFlags (2L);
    masterGroup.insertRecord (this, masterGroup.findRecordIndex (this));
    // Identifica os grupos disponíveis   
    for (int j = 0; j < selected.length; j++)
        { 
        if (selected[j])
            {
            // Seleciona o grupo
            RecordGroup group = ((RecordGroup)groups.elementAt (j + 1));
            // Registra a nova flag
            addFlags (group.getSequence());        
            group.insertRecord (this, group.findRecordIndex (this));
            }
        }
    }
    
    
	public int compareTo(Contact obj)
        {
        // Se o parâmetro for nulo...
        if (obj == null)
            return 1;
        else
        // Se o nome do parâmetro for nulo...
        if (obj.name == null)
            return 1;
        else
        // Se o nome deste for nulo...
        if (name == null)
            return -1;
        else // Ambos são diferentes de nulos
            return name.compareTo (obj.name);
        }

	public final ChoiceGroup buildChoiceGroup(String txt, Vector groups)
        {
        ChoiceGroup cp;
        // Cria o grupo de controle
        cp = new ChoiceGroup (txt, Choice.MULTIPLE);

        // Ignora a entrada da posição zero
		for (int i = 1; i < groups.size (); i++)
			{
            // Seleciona o grupo
            RecordGroup recGroup = (RecordGroup)groups.elementAt (i);
            // Adiciona o nome do grupo à caixa de controle
            cp.append (recGroup.getName (), recGroup.getIcon ());	
            // Define qual item foi selecionado
            cp.setSelectedIndex (i - 1, matchesFlags (this, recGroup));
			}
        // Retorna o grupo de controle montado
        return cp;
        }

	public static void writeInt (OutputStream os, int v) throws IOException
		{
		// Writes big-endian, most significant byte first, matching readInt.
		for (int i = 4; i > 0; i--)
			os.write ((byte) (v >> ((i - 1) << 3)));
		}

	public static int readInt (InputStream is) throws IOException
		{
		int r = 0x00000000;
		for (int i = 4; i > 0; i--)
			r |= ((int) is.read () & 0x000000FF) << ((i - 1) << 3);
		return r;
		}

	public static void writeLong (OutputStream os, long v) throws IOException
		{
		for (int i = 8; i > 0; i--)
			os.write ((byte) ((v >> ((i - 1) << 3)) & 0x00000000000000FFL));
		}

	public static long readLong (InputStream is) throws IOException
		{
		long r = 0x0000000000000000L;
		for (int i = 8; i > 0; i--)
			r |= (long) (is.read () & 0x00000000000000FF) << ((i - 1) << 3);
		return r;
		}

	public static void writeString (OutputStream os, String name) throws IOException
		{
		if (name == null)
			{
			// Null and an empty value are both written as length zero, and both read back as an
			// empty array.
			writeInt (os, 0);
			}
		else
			{
			byte[] nameBytes = CryptoSMS.getText (name);
			writeBytes (os, nameBytes);
			nameBytes = null;
			}
		}
		
	public static void writeBytes (OutputStream os, byte[] bytes) throws IOException
		{
		if (bytes == null)
			{
			writeInt (os, 0);
			}
		else
			{
			writeInt (os, bytes.length);
			os.write (bytes);
			}
		}

	public static String readString (InputStream is) throws IOException
		{
		return CryptoSMS.setText (readBytes (is));
		}
		
	public static byte[] readBytes (InputStream is) throws IOException
		{
		byte[] b = null;
		// Lê o tamanho; um tamanho negativo resulta em um buffer vazio
		int maxLen = readInt (is);
		if (maxLen > 0)
			{
			// Lê em blocos, de modo que o buffer cresça apenas com os dados recebidos
			ByteArrayOutputStream bos = new ByteArrayOutputStream ();
			// Reading in chunks of up to 512 bytes means a large stated length only allocates what
			// actually arrives; a short stream returns fewer bytes.
			byte[] chunk = new byte[Math.min (maxLen, 512)];
			int remaining = maxLen;
			while (remaining > 0)
				{
				int n = is.read (chunk, 0, Math.min (remaining, chunk.length));
				if (n < 0)
					break;
				bos.write (chunk, 0, n);
				remaining -= n;
				}
			b = bos.toByteArray ();
			}
		else
			b = new byte[0];
		return b;
		}

	public void write (OutputStream os) throws IOException
		{
		writeString (os, name);
		writeInt (os, iconIndex);
		writeLong (os, flags);
		}

	public static synchronized void writeGroup (RecordGroup group, OutputStream os) throws IOException
		{
		if (group == null) return;
		// Salva as informações do grupo
		group.writeTo (os);
		// Obtem todos os itens que este grupo possui
        Vector data = (Vector)group.handleOperation (2, null, -1);
		int size = 0;

    	// The group header is already written, so a missing item list is recorded as a zero count.
    	if (data == null)
    		{
    		writeInt (os, 0);
    		return;
    		}

		// Escreve o número de itens
		writeInt (os, size = data.size ());
		for (int i = 0; i < size; i++)
			{
			// Grava cada contato
			Contact rec = (Contact)data.elementAt (i);
			rec.write (os);
			}
			
		os.flush ();
		}

	public static int writeSnapshot (long seq, Vector freeSequences, Vector groups, OutputStream os) throws IOException
		{
		// Salva a sequência
		writeLong (os, seq);
		// Salva o número de chaves
		writeInt (os, freeSequences.size ());
		// Lista de chaves...
		for (int k = 0; k < freeSequences.size (); k++)
			{
			writeLong (os, ((Long)freeSequences.elementAt (k)).longValue ());
			}

		// Número de grupos, sem o da posição zero
		os.write (groups.size () - 1);
		// Entre os elementos, desconsiderando o primeiro
		for (int l = 1; l < groups.size (); l++)
			{
			// Seleciona o grupo
			RecordGroup group = (RecordGroup)groups.elementAt (l);
			// Grava o grupo
			group.writeTo (os);
			}

		os.flush ();

		// Sempre retorna zero
		return 0;
		}

	public void read (InputStream is) throws IOException
		{
		name = readString (is);
		iconIndex = readInt (is);
		flags = readLong (is);
		}
	} // Contact

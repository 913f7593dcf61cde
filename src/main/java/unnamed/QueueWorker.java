package unnamed;

import java.util.Vector;

import net.cynovel.cryptosms.CryptoSMS;

/**
 * Tarefa em segundo plano que processa uma fila de registros
 * 
 */
public abstract class QueueWorker implements Runnable
    {
    /**
     * A worker thread is started in the constructor, so subclass fields set after super() may not
     * yet be assigned when init runs.
     */
    protected CryptoSMS             sms     = null;
    // Nome da tarefa
    protected String                name    = null;
    // Fila de registros
    private   Vector                queue   = new Vector ();
    // Sinal de encerramento
    private   volatile boolean      stopped = false;
    // Número de operações pendentes
    protected volatile int          pending = 0;
    
    /**
     * Construtor Padrão
     */
    public QueueWorker (CryptoSMS sms, String name)
        {
        // Chama a superclasse
        super ();
        
        // Registra a referência do objeto de configuração principal
        this.sms = sms;
        
        // Inicializa o nome
        this.name = name;
        
        // Inicia a thread de processamento
        (new Thread (this)).start ();
        } // QueueWorker ()

    public void run ()
        {
        // Inicialização 
        if (init ())
            {
            // Entra em um loop para tratar cada elemento da Vector
            while (!stopped)
                {
                // Mantenha a tarefa bloqueada até que haja algo na fila
                synchronized (this)
                    {
                    // Verifica se existe algo ou ainda não trabalhou
                    if (queue.size () == 0 && pending == 0)
                        {
                        try
                            {
                            (this).wait ();
                            }
                        catch (InterruptedException ie)
                            {
                            }
                        }
                    }
                

                // Checked after waking so stop ends the loop without draining the queue.
                if (stopped)
                    {
                    break;
                    }
                
                // Seguimos as instruções enquanto houver algo na fila
                while (queue.size () > 0)
                    {
                    // Primeira ocorrência
                    Record rec  = (Record) queue.firstElement ();
                    
                    // Processa o registro
                    processTask (rec);
                    
                    // Remove da fila
                    queue.removeElementAt (0);
                    }
                
                // Seguimos enquanto houver operações pendentes
                while (pending > 0)
                    {
                    // Processa a operação pendente
                    processPending ();

                    // Decrementa as pendências
                    synchronized (this)
                        {
                        // The decrement is synchronized because other threads may change pending
                        // while the worker counts it down.
                        pending--;
                        }
                    }
                }
            }
        } // run ()

    protected abstract boolean init ();
    protected abstract void processTask (Record rec);
    protected abstract void processPending ();

    /**
     * Inclui um item na fila de registros
     * 
     */
    public final void enqueue (Record queueItem)
        {
        // The element is added before notify so the woken thread finds it when it checks the queue
        // size.
        queue.addElement (queueItem);

        // Acorda a thread de processamento
        synchronized (this)
            {
            // Desbloqueia
            (this).notify ();
            }        
        } // enqueue ()
 
    /**
     * Seta a informação de encerramento
     */
    public void stop ()
        {
        // The flag is set before notify so the woken thread sees it and exits.
        stopped = true;
        
        synchronized (this)
            {
            // Desbloqueia
            (this).notify ();
            }   
        } // stop ()
} // QueueWorker

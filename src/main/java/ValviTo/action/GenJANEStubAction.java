/*
 * Generates, inside a selected Java class or interface, a nested stub class that forwards each of
 * the type's methods through a RuntimeOperatingSystem instead of calling them directly. run checks
 * the selection and collects the methods of the type and its supertypes into a set keyed by
 * MethodObject. It then creates the stub with its fields, constructor and register/unregister
 * methods, and picks one of four generators for each method: task, request, synchronous access or
 * signal. Each generator adds a private nested accessor class through createAccessClass, whose
 * handle method casts the receiver to the selected type and calls the real method. The stub is
 * built in the workspace, its source is formatted, and it is then deleted and re-created from the
 * formatted text.
 */
package ValviTo.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICodeFormatter;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

public class GenJANEStubAction implements IObjectActionDelegate
{

    /**
     * Title used for every error dialog the action opens.
     */
    public final static String NAME = "Generate Equals and Hashcode Plug-in";
    private int longCount;

    /**
     * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart)
    {

    }

    /**
     * @see IActionDelegate#run(IAction)
     */
    public void run(IAction action)
    {
        // The window and shell come from the JDT UI plugin; with no active window there is no
        // selection service, so the action does nothing.
        IWorkbenchWindow window = JavaPlugin.getActiveWorkbenchWindow();
        Shell shell = JavaPlugin.getActiveWorkbenchShell();
        if (window == null)
        {
            return;
        }
        ISelection selection = window.getSelectionService().getSelection();

        if (!(selection instanceof IStructuredSelection))
        {
            return;
        }
        // Only the first element of a multi-element selection is processed.
        Object selected = ((IStructuredSelection) selection).getFirstElement();

        if (selected == null)
        {
            return;
        }
        if (!(selected instanceof IType))
        {
            MessageDialog.openError(shell, NAME, "Generate JANE stubs works for types only.");
            return;
        }
        IType type = (IType) selected;
        if (type.isReadOnly())
        {
            MessageDialog.openError(shell, NAME, "Type is read-only and can't be modified.");
            return;
        }
        try
        {

            // Nur Klassen und Interfaces werden unterstützt.
            if(!type.isInterface() && !type.isClass()){
                MessageDialog.openError(shell, NAME, "Can only generate Stubs for an interface or a class.");
                return;
            }
            // Liste für die verschiedenen Methoden.
            HashSet<MethodObject> methodSet = new HashSet<MethodObject>();
            
            // Liste durchlaufen, und alle Methoden auslesen.
            // (inkl. superklassen, implementierte interfaces)
            readMethods(methodSet, type);
            // The iteration order of the HashSet decides the order in which the access methods and
            // accessor classes are generated.
            MethodObject[] methods = methodSet.toArray(new MethodObject[methodSet.size()]);
            
            // Stub erzeugen:
            // public static final class "name"Stub extends ...
            
            String stubString;
            // For an interface the stub implements it, otherwise it extends the class; either way
            // it becomes a member type of the selected type named with the Stub suffix, e.g. Foo
            // gives FooStub.
            if(type.isInterface()){
                stubString = new StringBuffer("public static final class ").append(type.getElementName()).append("Stub implements ").append(type.getElementName()).append("\n{\n}\n\n").toString();
            }else{
                stubString = new StringBuffer("public static final class ").append(type.getElementName()).append("Stub extends ").append(type.getElementName()).append("\n{\n}\n\n").toString();
            }
            // A null sibling with force set to true appends the member type at the end of the
            // selected type.
            IType stub = type.createType(stubString, null, true, null);
            // Konstruktor, Registrieren, Deregistrieren für den Stub erstellen.
            String serviceID = createConstructor(stub, type.getElementName());
            // Both registration methods pass the ID field and the selected type's class literal,
            // e.g. operatingSystem.registerAtService(FooServiceID ,Foo.class);.
            stub.createMethod(new StringBuffer("public void registerAtService(){\noperatingSystem.registerAtService(").append(serviceID).append(" ,").append(type.getElementName()).append(".class);\n").append("}\n\n").toString(), null, false, null);
            stub.createMethod(new StringBuffer("public void unregisterAtService(){\noperatingSystem.unregisterAtService(").append(serviceID).append(" ,").append(type.getElementName()).append(".class);\n").append("}\n\n").toString(), null, false, null);
            // Synchrone Zugriffe (mit Rückgabewert) bzw. Signale (void) für die Methoden erstellen.
            for(int i=0;i<methods.length;i++){
                // The order of checks matters: a method with a TaskHandle parameter is a task even
                // if it also has a ReplyHandle, and only methods with neither handle reach the
                // return-type test, where non-void becomes a synchronous access and void becomes a
                // signal.
                if(isTask(methods[i].getMethod())){
                    createTaskAccessMethod(stub, methods[i].getMethod(), serviceID);
                }else if(isRequest(methods[i].getMethod())){
                    createRequestAccessMethod(stub, methods[i].getMethod(), serviceID);
                }else if(!methods[i].getMethod().getReturnType().equals(Signature.SIG_VOID)){
                    createSyncAccessMethod(stub, methods[i].getMethod(), serviceID);
                }else{
                    createSignalAccessMethod(stub, methods[i].getMethod(), serviceID);
                }
            }
           
            // Sourcecode aus dem Stub auslesen, einrückungen durchführen 
            // und diesen dann löschen, sodass er nicht gespeichert wird.
            String source = stub.getSource();
            ICodeFormatter formatter = ToolFactory.createDefaultCodeFormatter(null);
            // The second argument of this ICodeFormatter.format overload is the indentation level;
            // 1 indents the text as a member type one level inside the selected type.
            source = formatter.format(source, 1, null, null );
            // Deleting first and then re-creating from the formatted source replaces the
            // unformatted stub rather than adding a second type with the same name.
            stub.delete(true, null);
            type.createType(source, null, true, null);
        }
        catch (JavaModelException e)
        {
            MessageDialog.openError(shell, NAME, new StringBuffer("An error occured: \n").append(e.getMessage()).toString());
            return;
        }

       
    }
    
    /**
     * Recursively adds every non-constructor method of type and of its resolvable supertypes into
     * methodSet; supertype names that cannot be found are skipped without error.
     */
    private void readMethods(HashSet methodSet, IType type) throws JavaModelException{
        // Im Typen vorhandene Methoden.
        IMethod[] methods = type.getMethods();
        for(int i=0;i<methods.length;i++){
            if(!methods[i].isConstructor()){
                // Because a type's own methods are added before recursing into its supertypes, and
                // HashSet.add keeps an existing equal element, an overriding method wins over the
                // one it overrides.
                methodSet.add(new MethodObject(methods[i]));
            }
        }
        // Geerbte Methoden.
        if(type.isClass()){
            String superString = type.getSuperclassName();
            if(superString!= null){
                IType classType = findType(type, superString);
                if(classType != null){
                    readMethods(methodSet, classType);
                }
            }
            // The interfaces of a concrete class are not walked, so super-interfaces contribute
            // methods only through abstract classes and interfaces; the superclass chain is still
            // followed first.
            if(!Flags.isAbstract(type.getFlags())){
                return;
            }
        }
        // Implementierte Methoden.
        String[] ifs = type.getSuperInterfaceNames();
        for(int i=0;i<ifs.length;i++){
            IType ifType = findType(type, ifs[i]);
            if(ifType != null){
                readMethods(methodSet, ifType);
            }
        }
    }
    
    /**
     * Resolves a simple or qualified name, as written in type's source, to an IType in the same
     * project, or returns null if none is found.
     */
    private IType findType(IType type, String name) throws JavaModelException{
        // Namen im Kontext des Typs auflösen (z.B. importiert aus einem anderen Paket).
        String[][] resolved = type.resolveType(name);
        // resolveType returns null when the name cannot be resolved from the type's context, and
        // the name is then looked up as given, which suits fully qualified names; otherwise the
        // first match's package name and type name are used.
        if(resolved == null){
            return type.getJavaProject().findType(name);
        }
        return type.getJavaProject().findType(resolved[0][0], resolved[0][1]);
    }
    
    /**
     * Generates an asynchronous request forwarder for a method taking a ReplyHandle: the stub
     * method swaps that parameter for a ReplyHandler, and a ServiceRequest accessor carries the
     * remaining arguments.
     */
    private void createRequestAccessMethod(IType stub, IMethod method, String serviceID) throws JavaModelException{
        String[] paramNames = method.getParameterNames();
        String[] paramTypes = method.getParameterTypes();
        StringBuffer stubMethod = new StringBuffer(new StringBuffer("public void ").append(method.getElementName()).append("(").toString());
        String accessClassName = new StringBuffer(method.getElementName()).append("Request").toString();
        // The accessor class name is the method name capitalized plus the suffix, e.g. find gives
        // FindRequest.
        char first = Character.toUpperCase(accessClassName.charAt(0));
        accessClassName = new StringBuffer(String.valueOf(first)).append(accessClassName.substring(1)).toString();
        
        // ReplyHandle löschen.
        List paramTypeList = new ArrayList(Arrays.asList(paramTypes));
        List paramNameList = new ArrayList(Arrays.asList(paramNames));
        int replyIndex = paramTypeList.indexOf(Signature.createTypeSignature("ReplyHandle", false));
        paramTypeList.remove(replyIndex);
        paramNameList.remove(replyIndex);
        
        String[] modParamTypes = (String[])paramTypeList.toArray(new String[paramTypeList.size()]);
        String[] modParamNames = (String[])paramNameList.toArray(new String[paramNameList.size()]);
        IType accessorClass = createAccessClass(stub, accessClassName, modParamTypes, modParamNames, "ServiceRequest");
        StringBuffer returnMethod = new StringBuffer(new StringBuffer("operatingSystem.sendRequest(").append(serviceID).append(", new DefaultRequestHandlerPair(new ").append(accessorClass.getElementName()).append("(").toString());
        // Handler Methode:
        StringBuffer handlerMethod = new StringBuffer(new StringBuffer("public void handle(ServiceID serviceID, Service service, ReplyHandle replyHandle){\n((").append(stub.getParent().getElementName()).append(")service).").append(method.getElementName()).append("(\n").toString());
        // Example: for find(String key, ReplyHandle rh) in Foo this yields a stub find(String key,
        // ReplyHandler replyHandler) calling operatingSystem.sendRequest(FooServiceID, new
        // DefaultRequestHandlerPair(new FindRequest(key),replyHandler)), and a handler calling
        // ((Foo)service).find(key,replyHandle) with the handle at its original position.
        for(int j=0;j<paramTypes.length;j++){
            String type = Signature.toString(paramTypes[j]);
            if(type.equals("ReplyHandle")){
                stubMethod.append("ReplyHandler replyHandler,");
                handlerMethod.append("replyHandle,");
            }else{
                stubMethod.append(new StringBuffer(type).append(" ").append(paramNames[j]).append(",").toString());
                returnMethod.append(new StringBuffer(paramNames[j]).append(",").toString());
                handlerMethod.append(new StringBuffer(paramNames[j]).append(",").toString());
            }
        }
        // returnMethod has a trailing comma only when some parameter other than the handle was
        // appended; when the handle is the sole parameter it ends in an open parenthesis and must
        // stay as it is.
        if(paramTypes.length > 1){
            returnMethod.deleteCharAt(returnMethod.length()-1);
        }
        // stubMethod and handlerMethod always received at least the handle entry followed by a
        // comma, so their last character is a comma to drop.
        stubMethod.deleteCharAt(stubMethod.length()-1);
        handlerMethod.deleteCharAt(handlerMethod.length()-1);
        accessorClass.createMethod(new StringBuffer(handlerMethod.toString()).append(");\n}\n\n").toString(), null, false, null);
        stubMethod.append("){\n");
        stubMethod.append(new StringBuffer(returnMethod.toString()).append("),replyHandler));\n").toString());
        stubMethod.append("}\n\n");
        stub.createMethod(stubMethod.toString(), null, true, null);
    }
    
    private boolean isRequest(IMethod method) {
        String[] paramTypes = method.getParameterTypes();
        for(int i=0;i<paramTypes.length;i++){
            if(Signature.toString(paramTypes[i]).equals("ReplyHandle")){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same scheme as the request generator, for methods taking a TaskHandle: the stub returns the
     * TaskHandle from operatingSystem.startTask and takes a CallbackHandler in place of the
     * handle, and the accessor implements ServiceTask.
     */
    private void createTaskAccessMethod(IType stub, IMethod method, String serviceID) throws JavaModelException{
        String[] paramNames = method.getParameterNames();
        String[] paramTypes = method.getParameterTypes();
        StringBuffer stubMethod = new StringBuffer(new StringBuffer("public TaskHandle ").append(method.getElementName()).append("(").toString());
        String accessClassName = new StringBuffer(method.getElementName()).append("Task").toString();
        char first = Character.toUpperCase(accessClassName.charAt(0));
        accessClassName = new StringBuffer(String.valueOf(first)).append(accessClassName.substring(1)).toString();
        
        // TaskHandle löschen.
        List paramTypeList = new ArrayList(Arrays.asList(paramTypes));
        List paramNameList = new ArrayList(Arrays.asList(paramNames));
        int taskIndex = paramTypeList.indexOf(Signature.createTypeSignature("TaskHandle", false));
        paramTypeList.remove(taskIndex);
        paramNameList.remove(taskIndex);
        
        String[] modParamTypes = (String[])paramTypeList.toArray(new String[paramTypeList.size()]);
        String[] modParamNames = (String[])paramNameList.toArray(new String[paramNameList.size()]);
        IType accessorClass = createAccessClass(stub, accessClassName, modParamTypes, modParamNames, "ServiceTask");
        StringBuffer returnMethod = new StringBuffer(new StringBuffer("return operatingSystem.startTask(").append(serviceID).append(", new DefaultTaskCallbackPair(new ").append(accessorClass.getElementName()).append("(").toString());
        // Handler Methode:
        StringBuffer handlerMethod = new StringBuffer(new StringBuffer("public void handle(ServiceID serviceID, Service service, TaskHandle taskHandle){\n((").append(stub.getParent().getElementName()).append(")service).").append(method.getElementName()).append("(\n").toString());
        for(int j=0;j<paramTypes.length;j++){
            String type = Signature.toString(paramTypes[j]);
            if(type.equals("TaskHandle")){
                stubMethod.append("CallbackHandler callbackHandler,");
                handlerMethod.append("taskHandle,");
            }else{
                stubMethod.append(new StringBuffer(type).append(" ").append(paramNames[j]).append(",").toString());
                returnMethod.append(new StringBuffer(paramNames[j]).append(",").toString());
                handlerMethod.append(new StringBuffer(paramNames[j]).append(",").toString());
            }
        }
        // As with requests, a trailing comma is left here only when a non-handle argument was
        // appended.
        if(paramTypes.length > 1){
            returnMethod.deleteCharAt(returnMethod.length()-1);
        }
        stubMethod.deleteCharAt(stubMethod.length()-1);
        handlerMethod.deleteCharAt(handlerMethod.length()-1);
        accessorClass.createMethod(new StringBuffer(handlerMethod.toString()).append(");\n}\n\n").toString(), null, false, null);
        stubMethod.append("){\n");
        stubMethod.append(new StringBuffer(returnMethod.toString()).append("),callbackHandler));\n").toString());
        stubMethod.append("}\n\n");
        stub.createMethod(stubMethod.toString(), null, true, null);
    }
    
    private boolean isTask(IMethod method){
        String[] paramTypes = method.getParameterTypes();
        for(int i=0;i<paramTypes.length;i++){
            if(Signature.toString(paramTypes[i]).equals("TaskHandle")){
                return true;
            }
        }
        return false;
    }

    /**
     * Generates a fire-and-forget forwarder for a void method without handles: the stub passes all
     * arguments into a Signal accessor and hands it to operatingSystem.sendSignal.
     */
    private void createSignalAccessMethod(IType stub, IMethod method, String serviceID) throws JavaModelException{
        String[] paramNames = method.getParameterNames();
        String[] paramTypes = method.getParameterTypes();
        StringBuffer stubMethod = new StringBuffer(new StringBuffer("public void ").append(method.getElementName()).append("(").toString());
        String accessClassName = new StringBuffer(method.getElementName()).append("Signal").toString();
        char first = Character.toUpperCase(accessClassName.charAt(0));
        accessClassName = new StringBuffer(String.valueOf(first)).append(accessClassName.substring(1)).toString();
        IType accessorClass = createAccessClass(stub, accessClassName, paramTypes, paramNames, "Signal");
        StringBuffer returnMethod = new StringBuffer(new StringBuffer("operatingSystem.sendSignal(").append(serviceID).append(", new ").append(accessorClass.getElementName()).append("(").toString());
        // Handler Methode:
        StringBuffer handlerMethod = new StringBuffer(new StringBuffer("public void handle(SignalListener signalListener){\n((").append(stub.getParent().getElementName()).append(")signalListener).").append(method.getElementName()).append("(\n").toString());
        // Commas go only between entries, so a method with no parameters yields empty argument
        // lists, e.g. ping() gives operatingSystem.sendSignal(FooServiceID, new PingSignal()).
        for(int j=0;j<paramTypes.length;j++){
            String type = Signature.toString(paramTypes[j]);
            stubMethod.append(new StringBuffer(type).append(" ").append(paramNames[j]).toString());
            returnMethod.append(paramNames[j]);
            handlerMethod.append(paramNames[j]);
            if(j<paramTypes.length-1){
                stubMethod.append(",");
                returnMethod.append(",");
                handlerMethod.append(",");
            }
        }
        accessorClass.createMethod(new StringBuffer(handlerMethod.toString()).append(");\n}\n\n").toString(), null, false, null);
        stubMethod.append("){\n");
        stubMethod.append(new StringBuffer(returnMethod.toString()).append("));\n").toString());
        stubMethod.append("}\n\n");
        stub.createMethod(stubMethod.toString(), null, true, null);
    }
    
    /**
     * Generates a blocking forwarder for a non-void method: the stub returns the result of
     * operatingSystem.accessSynchronous, which the handler returns as an Object, so primitive
     * results are boxed in the handler and unboxed in the stub.
     */
    private void createSyncAccessMethod(IType stub, IMethod method, String serviceID) throws JavaModelException{
        String[] paramNames = method.getParameterNames();
        String[] paramTypes = method.getParameterTypes();
        String retType = Signature.toString(method.getReturnType());
        boolean isBasic = isBasic(method.getReturnType());
        // basicRetType keeps the primitive name for the stub's declared return type and for the
        // xxxValue() call, while retType becomes the wrapper used in the cast and in the new
        // expression.
        String basicRetType = retType;
        if(isBasic){
            retType = createObject(retType);
        }
        StringBuffer stubMethod = new StringBuffer(new StringBuffer("public ").append(basicRetType).append(" ").append(method.getElementName()).append("(").toString());
        String accessClassName = new StringBuffer(method.getElementName()).append("SyncAccess").toString();
        char first = Character.toUpperCase(accessClassName.charAt(0));
        accessClassName = new StringBuffer(String.valueOf(first)).append(accessClassName.substring(1)).toString();
        IType accessorClass = createAccessClass(stub, accessClassName, paramTypes, paramNames, "ListenerAccess");
        // Example: int count(String a) in Foo yields
        // return((Integer)operatingSystem.accessSynchronous(FooServiceID, new
        // CountSyncAccess(a))).intValue(); and the extra parenthesis opened here is closed just
        // before .intValue(). A reference type such as String gets no extra parenthesis and no
        // unboxing.
        StringBuffer returnMethod = new StringBuffer("return");
        if(isBasic){
            returnMethod.append("(");
        }
        returnMethod.append(new StringBuffer("(").append(retType).append(")operatingSystem.accessSynchronous(").append(serviceID).append(", new ").append(accessorClass.getElementName()).append("(").toString());
        // Handler Methode:
        StringBuffer handlerMethod = new StringBuffer("public Object handle(SignalListener signalListener){\nreturn ");
        // For a primitive, the handler wraps the call, e.g. return new
        // Integer(((Foo)signalListener).count(a)); and the matching parenthesis is added after the
        // argument loop.
        if(isBasic){
            handlerMethod.append(new StringBuffer("new ").append(retType).append("(").toString());
        }
        handlerMethod.append(new StringBuffer("((").append(stub.getParent().getElementName()).append(")signalListener).").append(method.getElementName()).append("(\n").toString());
        for(int j=0;j<paramTypes.length;j++){
            String type = Signature.toString(paramTypes[j]);
            stubMethod.append(new StringBuffer(type).append(" ").append(paramNames[j]).toString());
            returnMethod.append(paramNames[j]);
            handlerMethod.append(paramNames[j]);
            if(j<paramTypes.length-1){
                stubMethod.append(",");
                returnMethod.append(",");
                handlerMethod.append(",");
            }
        }
        if(isBasic){
            handlerMethod.append(")");
        }
        accessorClass.createMethod(new StringBuffer(handlerMethod.toString()).append(");\n}\n\n").toString(), null, false, null);
        stubMethod.append("){\n");
        stubMethod.append(new StringBuffer(returnMethod.toString()).append("))").toString());
        if(isBasic){
            stubMethod.append(new StringBuffer(").").append(basicRetType).append("Value()").toString());
        }
        stubMethod.append(";\n");
        stubMethod.append("}\n\n");
        stub.createMethod(stubMethod.toString(), null, true, null);
    }
    
    /**
     * Maps a primitive type name to its wrapper class name: int and char are special cases, and
     * any other name is capitalized, e.g. boolean gives Boolean and long gives Long.
     */
    private String createObject(String retType){
        if(retType.equals("int")){
            return "Integer";
        }
        if(retType.equals("char")){
            return "Character";
        }
        String ret = retType.substring(1);
        ret = new StringBuffer(retType.substring(0,1).toUpperCase()).append(ret).toString();
        return ret;
    }
    
    /**
     * Treats a type signature as primitive when its first character does not mark an unresolved
     * class (Q), a resolved class (L) or an array ([); the void signature would also pass, but
     * only non-void return types reach this method.
     */
    private boolean isBasic(String returnType){
        return (returnType.charAt(0)!=Signature.C_UNRESOLVED && returnType.charAt(0)!=Signature.C_RESOLVED && returnType.charAt(0)!=Signature.C_ARRAY);
    }
    
    /**
     * Creates a private static nested class in the stub that implements the given interface, with
     * one private field and constructor parameter per entry of paramTypes and paramNames, plus
     * copy and getReceiverServiceClass methods; the caller adds the handle method.
     */
    private IType createAccessClass(IType stub, String accessClassName, String[] paramTypes, String[] paramNames, String implement) throws JavaModelException{
        IType testType = stub.getType(accessClassName);
        int val =2;
        // Picks a name not yet used in the stub, so overloaded methods get distinct accessors.
        // Example: if FindRequest exists and FindRequest2 does not, the loop exits with val 3,
        // which is decremented to 2, giving FindRequest2; if the first name is free, val stays 2
        // and the name is unchanged.
        while(testType.exists()){
            testType = stub.getType(new StringBuffer(accessClassName).append(val).toString());
            val++;
        }
        if(val>2){
            val--;
            accessClassName = new StringBuffer(accessClassName).append(val).toString();
        }
        IType accessorClass = stub.createType(new StringBuffer("private static final class ").append(accessClassName).append(" implements ").append(implement).append("{\n}\n").toString(), null, false, null);
        // With no parameters no constructor is written, so the accessor keeps the implicit
        // no-argument constructor that the generated new expressions call.
        if(paramTypes.length>0){
            StringBuffer constructor = new StringBuffer(new StringBuffer("public ").append(accessClassName).append("(").toString());
            StringBuffer assignments = new StringBuffer();
            for(int i=0;i<paramTypes.length;i++){
                String type = Signature.toString(paramTypes[i]);
                accessorClass.createField(new StringBuffer("private ").append(type).append(" ").append(paramNames[i]).append(";\n").toString(), null, false, null);
                constructor.append(new StringBuffer(type).append(" ").append(paramNames[i]).toString());
                assignments.append(new StringBuffer("this.").append(paramNames[i]).append("=").append(paramNames[i]).append(";\n").toString());
                if(i<paramTypes.length-1){
                    constructor.append(",");
                }
            }
            constructor.append("){\n");
            constructor.append(new StringBuffer(assignments.toString()).append("}\n\n").toString());
            accessorClass.createMethod(constructor.toString(), null, false, null);
        }
        // copy returns the same instance rather than a new one.
        accessorClass.createMethod("public Dispatchable copy(){\n return this;\n}\n\n", null, false, null);
        // The receiver class is the stub's parent, which is the selected type, not the stub
        // itself.
        accessorClass.createMethod(new StringBuffer("public Class getReceiverServiceClass(){\n return ").append(stub.getParent().getElementName()).append(".class;\n}\n\n").toString(), null, false, null);
        return accessorClass;
    }

    /**
     * Adds the operatingSystem and service ID fields to the stub, plus a constructor that assigns
     * both. Returns the ID field name, e.g. Foo gives FooServiceID, which the generators embed as
     * the first argument of every operatingSystem call.
     */
    private String createConstructor(IType stub, String serviceName) throws JavaModelException {
        String serviceID = new StringBuffer(serviceName).append("ServiceID").toString();
        stub.createField("private RuntimeOperatingSystem operatingSystem;\n", null, false, null);
        stub.createField(new StringBuffer("private ServiceID ").append(serviceID).append(";\n").toString(), null, false, null);
        stub.createMethod(new StringBuffer("public ").append(stub.getElementName()).append("(RuntimeOperatingSystem operatingSystem, ServiceID ").append(serviceID).append(")\n").append("{\n").append("this.operatingSystem=operatingSystem;\n").append("this.").append(serviceID).append("=").append(serviceID).append(";\n").append("}\n\n").toString(), null, false, null);
        return serviceID;
    }
    
    /**
     * @see IActionDelegate#selectionChanged(IAction, ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection)
    {

    }

    /**
     * Repräsentiert eine Methode.
     */
    private static final class MethodObject
    {
    
        /**
         * Wraps an IMethod so that the method set compares methods by signature rather than by the
         * identity of the Java element.
         */
        private IMethod method;
    
        /**
         * Konstruktor.
         * @param method Die Methode.
         */
        public MethodObject(IMethod method)
        {
            this.method = method;
        }
    
        /**
         * @see Object#equals(Object)
         */
        public boolean equals(Object obj)
        {
            if (obj == this)
            {
                return true;
            }
            if (!(obj instanceof MethodObject))
            {
                return false;
            }
            
            MethodObject methodObject = (MethodObject) obj;
    
            // isSimilar compares the method name and the simple names of the parameter types, so a
            // method re-declared in a subtype equals its supertype counterpart.
            return method.isSimilar(methodObject.method);
        }
    
        /**
         * @see Object#hashCode()
         */
        public int hashCode()
        {
            // Hashing by name alone stays consistent with equals, since similar methods share a
            // name; overloads land in the same bucket and equals tells them apart.
            return method.getElementName().hashCode();
        }
        
        public IMethod getMethod(){
            return this.method;
        }
    }
    
}

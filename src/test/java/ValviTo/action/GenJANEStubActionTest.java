/*
 * Drives GenJANEStubAction through the running workbench and checks the nested stub types it
 * writes. Each test writes source into one shared Java project, selects a type in the Package
 * Explorer, and runs the action created from its popup-menu contribution. It then compares the
 * stub's source with all white space removed. While the action runs, a display timer looks for the
 * action's error dialog, keeps the dialog's label text and closes it, so that run can return the
 * message instead of blocking.
 */
package ValviTo.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.IPackagesViewPart;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * Runs the action in the workbench, on types that each test writes into a Java project.
 */
public class GenJANEStubActionTest
{

    /**
     * Shared by every test of the class and built by the first createType call, so later tests add
     * units to the same project, and refusals can use it for findType.
     */
    private static IJavaProject javaProject;

    private IType createType(String packageName, String typeName, String source) throws Exception
    {
        // Guards the one-time setup: project.create on a project that already exists would fail,
        // so the setup must not run a second time.
        if (javaProject == null)
        {
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("jane");
            project.create(null);
            project.open(null);
            IProjectDescription description = project.getDescription();
            // The Java nature is set before JavaCore.create, and the JRE container on the
            // classpath lets java.lang types resolve, which the refusals test needs to find
            // String.
            description.setNatureIds(new String[] { JavaCore.NATURE_ID });
            project.setDescription(description, null);
            IFolder src = project.getFolder("src");
            src.create(true, true, null);
            javaProject = JavaCore.create(project);
            javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()),
                    JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER")) }, null);
        }
        // The empty package name gives the default package, where most tests put their types.
        IPackageFragment fragment = javaProject.getPackageFragmentRoot(javaProject.getProject().getFolder("src"))
                .createPackageFragment(packageName, true, null);
        // The default package gets no package clause; "svc" gives "package svc;\n" in front of the
        // source.
        String header = packageName.length() == 0 ? "" : "package " + packageName + ";\n";
        // With force set to true, a unit of the same name in the same package is replaced, so
        // identical names in different packages, such as Base and svc.Base, do not collide.
        ICompilationUnit unit = fragment.createCompilationUnit(typeName + ".java", header + source, true, null);
        // Returns only a handle to the top-level type; the tests later find the generated stub as
        // a member of it.
        return unit.getType(typeName);
    }

    private IPackagesViewPart select(Object element) throws Exception
    {
        // Opens or activates the Package Explorer and returns it, so contextMenu can reach its
        // tree's popup menu.
        IPackagesViewPart view = (IPackagesViewPart) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .showView(JavaUI.ID_PACKAGES);
        // A null element clears the selection, so the action's case with nothing selected can be
        // tested.
        if (element == null)
        {
            view.getTreeViewer().setSelection(StructuredSelection.EMPTY);
        }
        else
        {
            view.selectAndReveal(element);
        }
        return view;
    }

    /**
     * Selects the element, runs the action as Eclipse creates it from plugin.xml, and returns the
     * message of the error dialog that it showed, or null.
     */
    private String run(Object element) throws Exception
    {
        select(element);
        // The tests run on the UI thread, so getCurrent gives the workbench display that the modal
        // dialog will run on.
        final Display display = Display.getCurrent();
        final StringBuffer message = new StringBuffer();
        Runnable closer = new Runnable()
        {
            public void run()
            {
                // Looks for the dialog by its title, the action's NAME, among all open shells.
                for (Shell shell : display.getShells())
                {
                    if (GenJANEStubAction.NAME.equals(shell.getText()))
                    {
                        // Keeps the text of the dialog's labels before closing it; closing lets
                        // the action's run call return.
                        message.append(labels(shell));
                        shell.close();
                        return;
                    }
                }
                // No dialog is open yet, so the closer schedules itself again and keeps polling
                // every 100 ms until run finishes.
                display.timerExec(100, this);
            }
        };
        display.timerExec(100, closer);
        ((IObjectActionDelegate) contribution().createExecutableExtension("class")).run(null);
        // A time of -1 cancels the closer if it is still scheduled, so it cannot fire during a
        // later test.
        display.timerExec(-1, closer);
        // An empty buffer means no dialog was shown, and the method returns null.
        return message.length() == 0 ? null : message.toString();
    }

    /**
     * Joins, depth first and in child order, the text of every Label in the control tree with no
     * separator, so the dialog's message comes out as one string.
     */
    private static String labels(Control control)
    {
        StringBuffer text = new StringBuffer();
        if (control instanceof Label)
        {
            text.append(((Label) control).getText());
        }
        if (control instanceof Composite)
        {
            for (Control child : ((Composite) control).getChildren())
            {
                text.append(labels(child));
            }
        }
        return text.toString();
    }

    private static IConfigurationElement contribution()
    {
        // Walks every popupMenus contribution for IType and returns the action whose class is
        // GenJANEStubAction, so the test also proves the plugin.xml registration.
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus"))
        {
            if ("org.eclipse.jdt.core.IType".equals(element.getAttribute("objectClass")))
            {
                for (IConfigurationElement action : element.getChildren("action"))
                {
                    if (GenJANEStubAction.class.getName().equals(action.getAttribute("class")))
                    {
                        return action;
                    }
                }
            }
        }
        // Reached only if no contribution matches, which fails the test.
        throw new AssertionError("no popup menu action on IType for GenJANEStubAction");
    }

    /** The stub's source without any white space. */
    private static String compact(IType stub) throws Exception
    {
        // Checking existence first makes a missing stub fail with a readable message naming it.
        assertTrue(stub.exists(), stub.getElementName() + " was not generated");
        // Removing white space makes the comparisons independent of formatting; "public int
        // add(int a" becomes "publicintadd(inta".
        return stub.getSource().replaceAll("\\s", "");
    }

    @Test
    public void interfaceStub() throws Exception
    {
        // Calc has a primitive result, an object result and two overloads of reset, which cover
        // each way a method is mapped.
        IType type = createType("", "Calc", "public interface Calc\n{\n    int add(int a, int b);\n    String name(long id);\n"
                + "    void reset();\n    void reset(int value);\n}\n");
        assertNull(run(type));
        IType stub = type.getType("CalcStub");
        String source = compact(stub);
        assertTrue(source.startsWith("publicstaticfinalclassCalcStubimplementsCalc{"), source);
        assertTrue(source.contains("privateRuntimeOperatingSystemoperatingSystem;privateServiceIDCalcServiceID;"), source);
        assertTrue(source.contains("publicCalcStub(RuntimeOperatingSystemoperatingSystem,ServiceIDCalcServiceID){"
                + "this.operatingSystem=operatingSystem;this.CalcServiceID=CalcServiceID;}"), source);
        assertTrue(source.contains("publicvoidregisterAtService(){operatingSystem.registerAtService(CalcServiceID,Calc.class);}"), source);
        assertTrue(source.contains("publicvoidunregisterAtService(){operatingSystem.unregisterAtService(CalcServiceID,Calc.class);}"), source);
        // primitive result: boxed in the access class, unboxed in the stub
        assertTrue(source.contains("publicintadd(inta,intb){return((Integer)operatingSystem.accessSynchronous(CalcServiceID,newAddSyncAccess(a,b))).intValue();}"), source);
        String access = compact(stub.getType("AddSyncAccess"));
        assertTrue(access.startsWith("privatestaticfinalclassAddSyncAccessimplementsListenerAccess{privateinta;privateintb;"
                + "publicAddSyncAccess(inta,intb){this.a=a;this.b=b;}publicDispatchablecopy(){returnthis;}"
                + "publicClassgetReceiverServiceClass(){returnCalc.class;}"
                + "publicObjecthandle(SignalListenersignalListener){returnnewInteger(((Calc)signalListener).add(a,b));}"), access);
        // object result: a plain cast
        assertTrue(source.contains("publicStringname(longid){return(String)operatingSystem.accessSynchronous(CalcServiceID,newNameSyncAccess(id));}"), source);
        assertTrue(compact(stub.getType("NameSyncAccess")).contains("return((Calc)signalListener).name(id);"));
        // void methods: signals, the second of one name gets ...2
        assertTrue(source.contains("publicvoidreset(){operatingSystem.sendSignal(CalcServiceID,newResetSignal());}")
                || source.contains("publicvoidreset(){operatingSystem.sendSignal(CalcServiceID,newResetSignal2());}"), source);
        assertTrue(compact(stub.getType("ResetSignal")).contains("implementsSignal{"));
        assertTrue(compact(stub.getType("ResetSignal2")).contains("publicvoidhandle(SignalListenersignalListener){((Calc)signalListener).reset("));
        // formatted: members indented one level deeper than the stub
        assertTrue(stub.getSource().contains("\n\t\tpublic void registerAtService() {\n\t\t\toperatingSystem.registerAtService("), stub.getSource());
    }

    @Test
    public void classStub() throws Exception
    {
        // Shape inherits size from the class Base and label from the interface Named, so the stub
        // must collect methods from both its superclass and its interface.
        createType("", "Base", "public class Base\n{\n    public int size()\n    {\n        return 0;\n    }\n}\n");
        createType("", "Named", "public interface Named\n{\n    String label();\n}\n");
        IType type = createType("", "Shape", "public abstract class Shape extends Base implements Named\n{\n    public Shape()\n    {\n    }\n\n"
                + "    public abstract void draw(int x);\n}\n");
        assertNull(run(type));
        IType stub = type.getType("ShapeStub");
        assertTrue(compact(stub).startsWith("publicstaticfinalclassShapeStubextendsShape{"));
        assertTrue(stub.getType("DrawSignal").exists());
        assertTrue(stub.getType("SizeSyncAccess").exists());
        assertTrue(stub.getType("LabelSyncAccess").exists());
        // a constructor is no method of the service
        assertFalse(stub.getType("ShapeSignal").exists());
    }

    @Test
    public void inheritedFromOtherPackages() throws Exception
    {
        // svc.Base lives in another package than the default-package Base of classStub, so the
        // shared project holds both.
        createType("svc", "Base", "public interface Base\n{\n    void ping();\n}\n");
        IType calc = createType("svc", "Calc", "public interface Calc extends Base\n{\n    int add(int a, int b);\n}\n");
        assertNull(run(calc));
        assertTrue(calc.getType("CalcStub").getType("PingSignal").exists());
        // Engine is reached only through an import from another package, which tests resolving an
        // inherited method across packages.
        createType("svc.base", "Engine", "public class Engine\n{\n    public void start()\n    {\n    }\n}\n");
        IType car = createType("svc", "Car", "import svc.base.Engine;\n\npublic class Car extends Engine\n{\n    public int speed()\n"
                + "    {\n        return 0;\n    }\n}\n");
        assertNull(run(car));
        assertTrue(car.getType("CarStub").getType("StartSignal").exists());
        assertTrue(car.getType("CarStub").getType("SpeedSyncAccess").exists());
    }

    @Test
    public void requestAndTaskStub() throws Exception
    {
        // A first parameter of type ReplyHandle makes ask a request, and a TaskHandle parameter
        // makes work a task, not a signal.
        IType type = createType("", "Jobs", "public interface Jobs\n{\n    void ask(ReplyHandle replyHandle, int x);\n"
                + "    void work(TaskHandle taskHandle);\n}\n");
        assertNull(run(type));
        IType stub = type.getType("JobsStub");
        String source = compact(stub);
        // In the stub, the handle parameter of a request becomes a ReplyHandler and is paired with
        // the request object, while x is stored in AskRequest.
        assertTrue(source.contains("publicvoidask(ReplyHandlerreplyHandler,intx){operatingSystem.sendRequest(JobsServiceID,"
                + "newDefaultRequestHandlerPair(newAskRequest(x),replyHandler));}"), source);
        assertTrue(compact(stub.getType("AskRequest")).startsWith("privatestaticfinalclassAskRequestimplementsServiceRequest{privateintx;"));
        assertTrue(source.contains("publicvoidhandle(ServiceIDserviceID,Serviceservice,ReplyHandlereplyHandle){((Jobs)service).ask(replyHandle,x);}"), source);
        // A task returns the TaskHandle from startTask and takes a CallbackHandler in place of the
        // handle parameter.
        assertTrue(source.contains("publicTaskHandlework(CallbackHandlercallbackHandler){returnoperatingSystem.startTask(JobsServiceID,"
                + "newDefaultTaskCallbackPair(newWorkTask(),callbackHandler));}"), source);
        assertTrue(compact(stub.getType("WorkTask")).startsWith("privatestaticfinalclassWorkTaskimplementsServiceTask{"));
        assertTrue(source.contains("publicvoidhandle(ServiceIDserviceID,Serviceservice,TaskHandletaskHandle){((Jobs)service).work(taskHandle);}"), source);
        assertFalse(stub.getType("AskSignal").exists() || stub.getType("WorkSignal").exists());
    }

    @Test
    public void refusals() throws Exception
    {
        // An enum is refused as neither an interface nor a class, and a compilation unit is
        // refused as not a type.
        IType type = createType("", "Kind", "public enum Kind\n{\n    A, B;\n    public int code()\n    {\n        return 0;\n    }\n}\n");
        assertEquals("Can only generate Stubs for an interface or a class.", run(type));
        assertEquals("Generate JANE stubs works for types only.", run(type.getCompilationUnit()));
        // String is a binary type from the JRE, so it is read-only and gets the read-only refusal.
        IType string = javaProject.findType("java.lang.String");
        assertEquals("Type is read-only and can't be modified.", run(string));
        assertFalse(type.getType("KindStub").exists());
        assertFalse(string.getType("StringStub").exists());

        // a Java model failure: the file can't be written
        IType locked = createType("", "Locked", "public interface Locked\n{\n    void open();\n}\n");
        // Marking the file read-only makes the write fail inside the Java model, and the action
        // reports that under its generic error prefix.
        ResourceAttributes attributes = locked.getResource().getResourceAttributes();
        attributes.setReadOnly(true);
        locked.getResource().setResourceAttributes(attributes);
        String message = run(locked);
        assertTrue(message != null && message.startsWith("An error occured: "), message);
        assertFalse(locked.getType("LockedStub").exists());

        // nothing selected: no dialog, no change
        assertNull(run(null));
    }

    @Test
    public void contextMenu() throws Exception
    {
        IType type = createType("", "Menu", "public interface Menu\n{\n    void open();\n}\n");
        // The menu belongs to the Package Explorer tree; firing SWT.Show makes the workbench fill
        // it with the contributions for the selected type.
        Menu menu = select(type).getTreeViewer().getControl().getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        MenuItem found = null;
        for (MenuItem item : menu.getItems())
        {
            // The mnemonic ampersand is removed before comparing the label.
            if (item.getText().replace("&", "").equals("Generate JANE stubs"))
            {
                found = item;
            }
        }
        assertTrue(found != null, "no context menu entry for the type");
        // Selecting the item runs the action through the menu, and Hide lets the menu finish as it
        // would after a real click; the stub's signal class then shows that it ran.
        found.notifyListeners(SWT.Selection, new Event());
        menu.notifyListeners(SWT.Hide, new Event());
        assertTrue(type.getType("MenuStub").getType("OpenSignal").exists());
    }
}

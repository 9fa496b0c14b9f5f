import com.gd.magic.MagicFactory
import com.gd.magic.ejb3.EjbService
import com.gd.report.list.PageResult

/**
 * 示例应用服务：查询的 method 调用它，答复 List、Map(objects, total) 或 PageResult
 */
class EmployeeService {

    EjbService ejb() {
        MagicFactory.getService(EjbService)
    }

    List list(Integer gender) {
        def q = ejb().createQuery("select e.name, e.gender, e.salary from Employee e" + (gender != null ? " where e.gender = ?" : "") + " order by e.id")
        if (gender != null) q.setParameter(0, gender)
        q.list()
    }

    Map page(int start, int maxResult) {
        def objects = ejb().createQuery("select e.name, e.gender, e.salary from Employee e order by e.id")
                .setFirstResult(start).setMaxResults(maxResult).list()
        [objects: objects, total: (ejb().createQuery("select count(*) from Employee e").uniqueResult() as Integer)]
    }

    PageResult pageResult(int start, int maxResult) {
        Map m = page(start, maxResult)
        new PageResult(start: start, maxResult: maxResult, total: m.total, objects: m.objects)
    }

    List cube() {
        ejb().createQuery("select e.gender, sum(e.salary) from Employee e group by e.gender order by e.gender").list()
    }

    Map get(long id) {
        ejb().createQuery("from Employee e where e.id = ?").setParameter(0, id).uniqueResult()
    }
}
